<?php // Stand-in of the messenger's HTTP server for local runs and tests: list registered users.
require __DIR__ . '/db.php';
$out = [];
foreach ($db->query('SELECT id, name, avatar, categories, last_seen FROM users ORDER BY name')->fetchAll(PDO::FETCH_ASSOC) as $u) {
    $u['categories'] = $u['categories'] === '' || $u['categories'] === null ? [] : array_map('trim', explode(',', $u['categories']));
    $out[] = $u;
}
reply(['success' => true, 'users' => $out]);
