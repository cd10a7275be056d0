<?php // Stand-in of the messenger's HTTP server for local runs and tests: store a private message.
require __DIR__ . '/db.php';
$in = body(['id', 'from_user_id', 'to_user_id']);
$db->prepare('INSERT OR IGNORE INTO private_messages (id, from_user_id, to_user_id, text, created_at) VALUES (?, ?, ?, ?, ?)')
   ->execute([$in['id'], $in['from_user_id'], $in['to_user_id'], $in['text'] ?? '', now()]);
reply(['success' => true]);
