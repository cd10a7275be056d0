<?php // Stand-in of the messenger's HTTP server for local runs and tests: shared store and helpers.
header('Content-Type: application/json; charset=utf-8');
$db = new PDO('sqlite:' . (getenv('ONLINE_DB') ?: __DIR__ . '/data.sqlite'));
$db->setAttribute(PDO::ATTR_ERRMODE, PDO::ERRMODE_EXCEPTION);
$db->exec('CREATE TABLE IF NOT EXISTS users (id TEXT PRIMARY KEY, name TEXT, avatar TEXT, categories TEXT, last_seen TEXT)');
$db->exec('CREATE TABLE IF NOT EXISTS messages (id TEXT PRIMARY KEY, user_id TEXT, user_name TEXT, text TEXT, image_base64 TEXT,
  audio_base64 TEXT, latitude REAL, longitude REAL, file_name TEXT, file_data TEXT, is_sos INTEGER, is_poll INTEGER,
  poll_options TEXT, poll_votes TEXT, reactions TEXT, created_at TEXT)');
$db->exec('CREATE TABLE IF NOT EXISTS private_messages (id TEXT PRIMARY KEY, from_user_id TEXT, to_user_id TEXT, text TEXT, created_at TEXT)');

function reply(array $data): void { echo json_encode($data); exit; }

// Decoded JSON body; fails unless each $required key is set and non-empty.
function body(array $required): array {
    $in = json_decode(file_get_contents('php://input'), true);
    if (!is_array($in)) { http_response_code(400); reply(['success' => false, 'error' => 'bad JSON']); }
    foreach ($required as $k) {
        if (!isset($in[$k]) || $in[$k] === '') { http_response_code(400); reply(['success' => false, 'error' => "missing $k"]); }
    }
    return $in;
}

function now(): string { return date('Y-m-d H:i:s'); }
