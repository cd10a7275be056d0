<?php // Stand-in of the messenger's HTTP server for local runs and tests: private messages between two users.
require __DIR__ . '/db.php';
$a = $_GET['user_id'] ?? ''; $b = $_GET['with_user_id'] ?? '';
$q = $db->prepare('SELECT id, from_user_id, to_user_id, text, created_at FROM private_messages
  WHERE ((from_user_id = ? AND to_user_id = ?) OR (from_user_id = ? AND to_user_id = ?)) AND created_at >= ? ORDER BY created_at, rowid');
$q->execute([$a, $b, $b, $a, $_GET['since'] ?? '']);
reply(['success' => true, 'messages' => $q->fetchAll(PDO::FETCH_ASSOC)]);
