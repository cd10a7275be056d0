/*
 * Talks to a JSON-over-HTTP server for group chat, users and private messages, and checks whether
 * the device has an internet-capable network. Each public suspend call moves to Dispatchers.IO,
 * builds a JSON body or query string, and goes through post or get. Those helpers open one
 * HttpURLConnection per request and parse the whole reply as a JSONObject. A reply counts only
 * when it holds a boolean success of true. Exceptions inside each call, including HTTP error
 * statuses and non-JSON replies, come back to callers as false or an empty list.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class OnlineManager(private val context: Context) {

    companion object {
        /**
         * Endpoint names are appended straight after this, so the base must end with a slash.
         * Because baseUrl is a getter, a changed system property applies from the next request on.
         */
        private const val BASE_URL = "https://messenger.example/api/"
        // The system property "offlinemessenger.baseUrl" points the app at another server.
        private val baseUrl get() = System.getProperty("offlinemessenger.baseUrl") ?: BASE_URL
        /**
         * 3000 ms is three seconds; it is public so code outside this class can read it.
         */
        const val POLL_INTERVAL_MS = 3000L
    }

    /**
     * Field names mirror the server's snake_case keys, such as user_id and image_base64.
     */
    data class OnlineMessage(
        val id: String, val userId: String, val userName: String, val text: String,
        val imageBase64: String? = null, val audioBase64: String? = null,
        val latitude: Double? = null, val longitude: Double? = null,
        val fileName: String? = null, val fileData: String? = null,
        val isSos: Boolean = false, val isPoll: Boolean = false,
        val pollOptions: List<String>? = null, val pollVotes: Map<String, Int>? = null,
        val reactions: Map<String, Int>? = null, val createdAt: String = ""
    )

    data class OnlineUser(
        val id: String, val name: String, val avatar: String? = null,
        val categories: List<String> = emptyList(), val lastSeen: String = ""
    )

    // Check internet
    fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        /**
         * With no active network, or no capabilities for it, the answer is false.
         */
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        /**
         * This reports that the network claims internet access, not that the server answered.
         */
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Register user
    suspend fun registerUser(id: String, name: String, avatarBase64: String?, categories: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                // A missing avatar is sent as JSON null, so the key is present either way.
                put("id", id); put("name", name); put("avatar_base64", avatarBase64 ?: JSONObject.NULL)
                put("categories", categories)
            }
            val res = post("register.php", json.toString())
            // A reply without a success key gives false rather than throwing; a success value
            // getBoolean cannot read throws and is caught below.
            res.has("success") && res.getBoolean("success")
        } catch (e: Exception) { false }
    }

    // Send message
    suspend fun sendMessage(
        id: String, userId: String, userName: String, text: String,
        imageBase64: String? = null, audioBase64: String? = null,
        latitude: Double? = null, longitude: Double? = null,
        fileName: String? = null, fileData: String? = null,
        isSos: Boolean = false, isPoll: Boolean = false,
        pollOptions: List<String>? = null, pollVotes: Map<Int, Int>? = null,
        reactions: Map<String, Int>? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("id", id); put("user_id", userId); put("user_name", userName); put("text", text)
                put("image_base64", imageBase64 ?: JSONObject.NULL)
                put("audio_base64", audioBase64 ?: JSONObject.NULL)
                put("latitude", latitude ?: JSONObject.NULL); put("longitude", longitude ?: JSONObject.NULL)
                put("file_name", fileName ?: JSONObject.NULL); put("file_data", fileData ?: JSONObject.NULL)
                put("is_sos", isSos); put("is_poll", isPoll)
                // JSONArray keeps the option order, so an option's index in the list is its
                // position in the array.
                put("poll_options", if (pollOptions != null) JSONArray(pollOptions) else JSONObject.NULL)
                // JSON object keys must be strings
                put("poll_votes", if (pollVotes != null) JSONObject(pollVotes.mapKeys { it.key.toString() }) else JSONObject("{}"))
                // Absent votes or reactions go out as empty objects, while absent poll options go
                // out as null.
                put("reactions", if (reactions != null) JSONObject(reactions) else JSONObject("{}"))
            }
            val res = post("send_message.php", json.toString())
            res.has("success") && res.getBoolean("success")
        } catch (e: Exception) { false }
    }

    // Get messages (since the given timestamp, or the last 24 hours)
    suspend fun getMessages(since: String? = null): List<OnlineMessage> = withContext(Dispatchers.IO) {
        try {
            // The fallback is now minus 86,400,000 ms, formatted in the device's default time
            // zone; Locale.US keeps the digits ASCII.
            val sinceParam = since ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 86400000))
            // URL encoding turns the space into + and each colon into %3A, so a time of 12:30:00
            // travels as 12%3A30%3A00.
            val res = get("get_messages.php?since=${URLEncoder.encode(sinceParam, "UTF-8")}")
            if (res.has("success") && res.getBoolean("success")) {
                val arr = res.getJSONArray("messages")
                // Messages keep the order of the server's array.
                return@withContext (0 until arr.length()).map { i ->
                    val m = arr.getJSONObject(i)
                    // A JSON null reads as absent: Android's optString(key, null) would give "null".
                    fun str(key: String) = if (m.isNull(key)) null else m.getString(key)
                    OnlineMessage(
                        m.optString("id", ""), m.optString("user_id", ""), m.optString("user_name", ""),
                        m.optString("text", ""), str("image_base64"), str("audio_base64"),
                        if (m.has("latitude") && !m.isNull("latitude")) m.getDouble("latitude") else null,
                        if (m.has("longitude") && !m.isNull("longitude")) m.getDouble("longitude") else null,
                        str("file_name"), str("file_data"),
                        m.optBoolean("is_sos", false), m.optBoolean("is_poll", false),
                        null, null, null, m.optString("created_at", "")
                    )
                }
            }
            // Reached when success is false or missing.
            emptyList()
        } catch (e: Exception) { emptyList() }
    }

    // Get users
    suspend fun getUsers(): List<OnlineUser> = withContext(Dispatchers.IO) {
        try {
            val res = get("get_users.php")
            if (res.has("success") && res.getBoolean("success")) {
                val arr = res.getJSONArray("users")
                return@withContext (0 until arr.length()).map { i ->
                    val u = arr.getJSONObject(i)
                    val cats = mutableListOf<String>()
                    // optJSONArray gives null for a missing or non-array value, leaving the
                    // category list empty.
                    val catArr = u.optJSONArray("categories")
                    if (catArr != null) for (j in 0 until catArr.length()) cats.add(catArr.getString(j))
                    OnlineUser(u.optString("id", ""), u.optString("name", ""),
                        if (u.isNull("avatar")) null else u.getString("avatar"), cats, u.optString("last_seen", ""))
                }
            }
            emptyList()
        } catch (e: Exception) { emptyList() }
    }

    // Send private message
    suspend fun sendPrivateMessage(id: String, fromUserId: String, toUserId: String, text: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("id", id); put("from_user_id", fromUserId); put("to_user_id", toUserId); put("text", text)
            }
            val res = post("private_send.php", json.toString())
            res.has("success") && res.getBoolean("success")
        } catch (e: Exception) { false }
    }

    // Get private messages
    suspend fun getPrivateMessages(userId: String, withUserId: String, since: String? = null): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        try {
            // Same 24-hour fallback as getMessages; all three query values are URL-encoded
            // separately.
            val sinceParam = since ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 86400000))
            val res = get("private_get.php?user_id=${URLEncoder.encode(userId, "UTF-8")}" +
                "&with_user_id=${URLEncoder.encode(withUserId, "UTF-8")}&since=${URLEncoder.encode(sinceParam, "UTF-8")}")
            if (res.has("success") && res.getBoolean("success")) {
                val arr = res.getJSONArray("messages")
                return@withContext (0 until arr.length()).map { i ->
                    val m = arr.getJSONObject(i)
                    // Each pair is the sender's id and the text; missing keys become empty
                    // strings.
                    Pair(m.optString("from_user_id", ""), m.optString("text", ""))
                }
            }
            emptyList()
        } catch (e: Exception) { emptyList() }
    }

    // HTTP helpers
    private fun post(endpoint: String, jsonBody: String): JSONObject {
        // One new connection per call; nothing is reused between requests.
        val url = URL(baseUrl + endpoint)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // doOutput must be set before the output stream is requested, or a request body cannot be
        // written.
        conn.doOutput = true
        conn.connectTimeout = 5000
        conn.readTimeout = 5000

        // The connection is closed however the request ends.
        try {
            // Closing the writer flushes the body before the response is read.
            OutputStreamWriter(conn.outputStream).use { it.write(jsonBody) }

            // Reading the input stream completes the request; an HTTP error status throws an
            // IOException here, which the public callers catch.
            val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            // A reply that is not a JSON object throws a JSONException, which also reaches the
            // callers' catch.
            return JSONObject(response)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Same flow as post but with no request body; callers put every parameter in the endpoint
     * string, already encoded.
     */
    private fun get(endpoint: String): JSONObject {
        val url = URL(baseUrl + endpoint)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000

        try {
            val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            return JSONObject(response)
        } finally {
            conn.disconnect()
        }
    }
}
