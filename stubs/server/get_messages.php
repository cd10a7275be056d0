<?php // Stand-in of the messenger's HTTP server for local runs and tests: public messages since a time.
require __DIR__ . '/db.php';
$q = $db->prepare('SELECT * FROM messages WHERE created_at >= ? ORDER BY created_at, rowid');
$q->execute([$_GET['since'] ?? '']);
$out = [];
foreach ($q->fetchAll(PDO::FETCH_ASSOC) as $m) {
    foreach (['latitude', 'longitude'] as $k) $m[$k] = $m[$k] === null ? null : (float)$m[$k];
    foreach (['is_sos', 'is_poll'] as $k) $m[$k] = (bool)$m[$k];
    foreach (['poll_options', 'poll_votes', 'reactions'] as $k) $m[$k] = $m[$k] === null ? null : json_decode($m[$k]);
    $out[] = $m;
}
reply(['success' => true, 'messages' => $out]);
