<?php // Stand-in of the messenger's HTTP server for local runs and tests: register or update a user.
require __DIR__ . '/db.php';
$in = body(['id', 'name']);
$db->prepare('INSERT INTO users (id, name, avatar, categories, last_seen) VALUES (?, ?, ?, ?, ?)
  ON CONFLICT(id) DO UPDATE SET name = excluded.name, avatar = excluded.avatar, categories = excluded.categories, last_seen = excluded.last_seen')
   ->execute([$in['id'], $in['name'], $in['avatar_base64'] ?? null, $in['categories'] ?? '', now()]);
reply(['success' => true]);
