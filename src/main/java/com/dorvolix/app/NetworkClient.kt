/*
 * Blocking JSON-over-HTTP client for the meeting backend, covering login, rooms, join tokens and
 * user administration. Public calls go through postJson, getJson or deleteJson. Those open a
 * connection with openConnection, read the body via readResponse and turn any non-2xx status into
 * an IllegalStateException carrying parseErrorMessage's text. Required response fields use
 * org.json getters, so a missing one throws JSONException.
 */
package com.dorvolix.app

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object NetworkClient {
    /**
     * Read on every access, so a changed system property applies to the next request. Paths are
     * appended directly, so the base needs no trailing slash.
     */
    private val ApiBaseUrl get() = System.getProperty("dorvolix.apiBaseUrl") ?: "https://meeting.example"
    private const val LiveKitPublicHost = "meeting.example"

    fun generateQuickRoomId(): String {
        // Gives "q" plus a random six-digit number, from q100000 to q999999 inclusive, with no
        // server call.
        return "q${(100000..999999).random()}"
    }

    fun createGuestName(nickname: String): String {
        val normalized = nickname.trim()
        return normalized.ifBlank { "访客" }
    }

    fun login(username: String, password: String): AuthSession {
        // The username is trimmed but the password is sent exactly as typed.
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)

        val response = postJson("/api/auth/login", body)
        val token = response.getString("token")
        val user = response.getJSONObject("user")

        return AuthSession(
            token = token,
            username = user.getString("username"),
            displayName = user.getString("displayName"),
            role = user.getString("role")
        )
    }

    fun createRoom(authToken: String, roomName: String): String {
        val body = JSONObject().put("roomName", roomName.trim())
        val response = postJson("/api/rooms", body, authToken)
        return response.getString("roomName")
    }

    fun requestJoinToken(roomName: String, nickname: String): MeetingJoinResult {
        val normalizedRoom = roomName.trim()
        // The identity sent is "user-" plus the current epoch milliseconds. The result uses the
        // identity the server echoes back, not this local one.
        val identity = "user-${System.currentTimeMillis()}"
        val body = JSONObject()
            .put("identity", identity)
            .put("name", createGuestName(nickname))

        // The room name is trimmed and URI-encoded as a single path segment, so spaces or slashes
        // cannot split the path.
        val response = postJson("/api/rooms/${Uri.encode(normalizedRoom)}/token", body)
        val rawUrl = response.getString("url")
        // Swap the raw server IP for the public hostname and map http(s) to ws(s).
        val normalizedUrl = rawUrl
            .replace("203.0.113.10", LiveKitPublicHost)
            .replaceFirst("http://", "ws://")
            .replaceFirst("https://", "wss://")
        return MeetingJoinResult(
            url = normalizedUrl,
            token = response.getString("token"),
            roomName = response.getString("roomName"),
            identity = response.getString("identity")
        )
    }

    fun fetchUsers(authToken: String): List<UserRecord> {
        val response = getJson("/api/users", authToken)
        return toUserRecords(response.getJSONArray("users"))
    }

    fun createUser(authToken: String, username: String, password: String, displayName: String, role: String = "user"): UserRecord {
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("displayName", displayName.trim())
            .put("role", role)

        val response = postJson("/api/users", body, authToken)
        return toUserRecord(response.getJSONObject("user"))
    }

    fun deleteUser(authToken: String, username: String) {
        deleteJson("/api/users/${Uri.encode(username.trim())}", authToken)
    }

    private fun postJson(path: String, body: JSONObject, authToken: String? = null): JSONObject {
        val conn = openConnection(path, "POST", authToken)
        // Must be set before outputStream is opened; writing the UTF-8 body then sends the
        // request.
        conn.doOutput = true

        conn.outputStream.use { os ->
            os.write(body.toString().toByteArray(Charsets.UTF_8))
        }

        val text = readResponse(conn)
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException(parseErrorMessage(text, conn.responseCode))
        }

        // Throws JSONException if a success body is empty or not a JSON object.
        return JSONObject(text)
    }

    private fun getJson(path: String, authToken: String? = null): JSONObject {
        val conn = openConnection(path, "GET", authToken)

        val text = readResponse(conn)
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException(parseErrorMessage(text, conn.responseCode))
        }

        return JSONObject(text)
    }

    private fun deleteJson(path: String, authToken: String? = null) {
        val conn = openConnection(path, "DELETE", authToken)

        val text = readResponse(conn)
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException(parseErrorMessage(text, conn.responseCode))
        }
    }

    private fun openConnection(path: String, method: String, authToken: String?): HttpURLConnection {
        val url = URL("$ApiBaseUrl$path")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12000
            readTimeout = 12000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Null or blank tokens send no Authorization header, which is what login and
            // requestJoinToken get.
            if (!authToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $authToken")
            }
        }
    }

    private fun readResponse(conn: HttpURLConnection): String {
        // Error statuses deliver their body on errorStream, which can be null; a missing stream
        // yields an empty string.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    private fun parseErrorMessage(responseText: String, code: Int): String {
        if (responseText.isBlank()) {
            return "请求失败（HTTP $code）"
        }

        // Prefers a non-blank detail field, then error, then the raw text, and non-JSON text also
        // falls back to itself. For example, {"error":"taken"} gives "taken".
        return runCatching {
            val obj = JSONObject(responseText)
            obj.optString("detail").ifBlank {
                obj.optString("error").ifBlank { responseText }
            }
        }.getOrDefault(responseText)
    }

    private fun toUserRecords(array: JSONArray): List<UserRecord> {
        val result = mutableListOf<UserRecord>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            result.add(toUserRecord(item))
        }
        return result
    }

    private fun toUserRecord(obj: JSONObject): UserRecord {
        // createdAt is optional, and an absent or blank value becomes null; the other three fields
        // are required.
        return UserRecord(
            username = obj.getString("username"),
            displayName = obj.getString("displayName"),
            role = obj.getString("role"),
            createdAt = obj.optString("createdAt").ifBlank { null }
        )
    }
}
