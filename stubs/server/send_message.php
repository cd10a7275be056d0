<?php // Stand-in of the messenger's HTTP server for local runs and tests: store a public message.
require __DIR__ . '/db.php';
$in = body(['id', 'user_id']);
$raw = json_decode(file_get_contents('php://input')); // as objects, so {} stays {}
$json = fn($k) => isset($raw->$k) ? json_encode($raw->$k) : null;
$db->prepare('INSERT OR IGNORE INTO messages VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)')->execute([
    $in['id'], $in['user_id'], $in['user_name'] ?? '', $in['text'] ?? '', $in['image_base64'] ?? null, $in['audio_base64'] ?? null,
    $in['latitude'] ?? null, $in['longitude'] ?? null, $in['file_name'] ?? null, $in['file_data'] ?? null,
    empty($in['is_sos']) ? 0 : 1, empty($in['is_poll']) ? 0 : 1,
    $json('poll_options'), $json('poll_votes'), $json('reactions'), now()]);
reply(['success' => true]);
