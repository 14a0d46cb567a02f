// Stand-in for the meeting backend that NetworkClient calls (/api/...), which is not in this repository: a small
// in-memory server on a loopback port with the same calls, fields and errors ({"detail": ...} with a 4xx status).
// Its join tokens have the layout of LiveKit access tokens (header.payload.signature, base64url; the payload
// holds sub, name and video.room), unsigned: the LiveKit stand-in reads them in this process.
package com.dorvolix.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Starts with one admin account; everything else is made through the API. */
class MeetingBackend(adminUsername: String, adminPassword: String) {
    private class User(val username: String, val password: String, val displayName: String, val role: String) {
        val createdAt: String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        fun toJson(): JSONObject = JSONObject()
            .put("username", username)
            .put("displayName", displayName)
            .put("role", role)
            .put("createdAt", createdAt)
    }

    private class ApiError(val status: Int, message: String) : Exception(message)

    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, String>()
    private val rooms = HashSet<String>()
    private var server: HttpServer? = null

    init {
        users[adminUsername] = User(adminUsername, adminPassword, adminUsername, "admin")
    }

    /** Listens on [port] of the loopback address (0: a free one) and returns the base address. */
    fun start(port: Int = 0): String {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/api/") { exchange -> answer(exchange) }
        httpServer.start()
        server = httpServer
        return "http://${httpServer.address.hostString}:${httpServer.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/').split("/")
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) {
                200 to route(exchange.requestMethod, path, if (text.isBlank()) JSONObject() else JSONObject(text), token)
            }
        } catch (error: ApiError) {
            error.status to JSONObject().put("detail", error.message)
        } catch (error: JSONException) {
            400 to JSONObject().put("detail", "请求格式错误：${error.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, body: JSONObject, token: String?): JSONObject = when {
        method == "POST" && path == listOf("auth", "login") -> login(body)
        method == "POST" && path == listOf("rooms") -> createRoom(caller(token), body)
        method == "POST" && path.size == 3 && path[0] == "rooms" && path[2] == "token" -> joinToken(path[1], body)
        method == "GET" && path == listOf("users") -> listUsers(caller(token))
        method == "POST" && path == listOf("users") -> createUser(caller(token), body)
        method == "DELETE" && path.size == 2 && path[0] == "users" -> deleteUser(caller(token), path[1])
        else -> throw ApiError(404, "接口不存在")
    }

    private fun caller(token: String?): User =
        sessions[token]?.let { users[it] } ?: throw ApiError(401, "未登录或登录已失效")

    private fun login(body: JSONObject): JSONObject {
        val user = users[body.getString("username")]
        if (user == null || user.password != body.getString("password")) {
            throw ApiError(401, "账号或密码错误")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = user.username
        return JSONObject().put("token", token).put("user", user.toJson())
    }

    private fun createRoom(caller: User, body: JSONObject): JSONObject {
        val roomName = body.getString("roomName").trim()
        if (roomName.isEmpty()) {
            throw ApiError(400, "会议号不能为空")
        }
        rooms += roomName
        return JSONObject().put("roomName", roomName)
    }

    private fun joinToken(roomName: String, body: JSONObject): JSONObject {
        if (roomName !in rooms) {
            throw ApiError(404, "会议不存在：$roomName")
        }
        val identity = body.getString("identity")
        // The payload has no iss or exp claim and the signature part is empty, whereas tokens for
        // a LiveKit server carry the API key as iss, an expiry and an HMAC signature that the
        // server verifies.
        val claims = JSONObject()
            .put("sub", identity)
            .put("name", body.optString("name").ifBlank { identity })
            .put("video", JSONObject().put("room", roomName).put("roomJoin", true))
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val token = header + "." + encoder.encodeToString(claims.toString().toByteArray(Charsets.UTF_8)) + "."
        return JSONObject()
            .put("url", System.getProperty("dorvolix.livekitUrl") ?: "http://127.0.0.1:7880")
            .put("token", token)
            .put("roomName", roomName)
            .put("identity", identity)
    }

    private fun listUsers(caller: User): JSONObject {
        requireManagement(caller)
        return JSONObject().put("users", JSONArray(users.values.map { it.toJson() }))
    }

    private fun createUser(caller: User, body: JSONObject): JSONObject {
        requireManagement(caller)
        val username = body.getString("username").trim()
        val password = body.getString("password")
        val role = body.optString("role", "user")
        when {
            username.isEmpty() -> throw ApiError(400, "账号不能为空")
            username in users -> throw ApiError(409, "账号已存在：$username")
            role != "user" && role != "manager" -> throw ApiError(400, "无效的账号类型：$role")
            role != "user" && caller.role != "admin" -> throw ApiError(403, "子管理员只能创建普通用户")
            password.length < 6 -> throw ApiError(400, "密码至少需要 6 位")
        }
        val user = User(username, password, body.optString("displayName").trim().ifEmpty { username }, role)
        users[username] = user
        return JSONObject().put("user", user.toJson())
    }

    private fun deleteUser(caller: User, username: String): JSONObject {
        requireManagement(caller)
        val target = users[username] ?: throw ApiError(404, "用户不存在：$username")
        when {
            target.username == caller.username -> throw ApiError(403, "不能删除当前登录账号")
            target.role == "admin" -> throw ApiError(403, "不能删除超级管理员")
            caller.role == "manager" && target.role != "user" -> throw ApiError(403, "子管理员只能删除普通用户")
        }
        users -= username
        sessions.values.removeAll { it == username }
        return JSONObject().put("deleted", username)
    }

    private fun requireManagement(caller: User) {
        if (caller.role != "admin" && caller.role != "manager") {
            throw ApiError(403, "普通用户没有用户管理权限")
        }
    }
}
