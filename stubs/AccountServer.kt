// Stand-in for the account server (the REST server the app talks to): a small working HTTP
// server on 127.0.0.1. It keeps accounts, checks passwords, issues and checks tokens, and looks up
// rights and user names; it also serves the app's latest version and its APK. Seeded from
// stubs/accounts.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AccountServer(seed: File = File("stubs/accounts.json")) : AutoCloseable {
    private class Account(val userId: String, val name: String, val password: String, val devices: JSONArray)

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    var latestVersionCode: Int
    val apk: ByteArray
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        val data = JSONObject(seed.readText())
        val users = data.getJSONArray("users")
        for (i in 0 until users.length()) {
            val u = users.getJSONObject(i)
            val account = Account(u.getString("user_id"), u.getString("username"), u.getString("password"), u.getJSONArray("devices"))
            accounts[account.name] = account
        }
        latestVersionCode = data.getInt("latest_version_code")
        apk = File(seed.parentFile, data.getString("apk")).readBytes()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, error(e.message ?: "Bad request"))
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        when (exchange.requestMethod + " " + exchange.requestURI.path) {
            "POST /user" -> signUp(exchange, body(exchange))
            "GET /user" -> logIn(exchange, query(exchange))
            "GET /user/rights" -> authorized(exchange)?.let {
                val infos = JSONObject().put("user_id", it.userId).put("devices", it.devices)
                reply(exchange, 200, JSONObject().put("success", true).put("infos", infos))
            }
            "POST /username" -> authorized(exchange)?.let {
                val ids = body(exchange).getJSONArray("userIDs")
                val names = JSONArray()
                for (i in 0 until ids.length()) {
                    accounts.values.find { a -> a.userId == ids.getString(i) }?.let { a -> names.put(a.name) }
                }
                reply(exchange, 200, JSONObject().put("success", true).put("usernames", names))
            }
            "GET /version" -> reply(exchange, 200, JSONObject().put("success", true).put("version_code", latestVersionCode))
            "GET /apk" -> {
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.use { it.write(apk) }
            }
            else -> reply(exchange, 404, error("Not found"))
        }
    }

    private fun signUp(exchange: HttpExchange, request: JSONObject) {
        val name = request.optString("username")
        val password = request.optString("password")
        when {
            name.isEmpty() || password.isEmpty() -> reply(exchange, 400, error("Username and password required"))
            name in accounts -> reply(exchange, 409, error("Username already taken"))
            else -> {
                val id = "%04X".format((accounts.values.maxOf { it.userId.toInt(16) }) + 1)
                accounts[name] = Account(id, name, password, JSONArray())
                reply(exchange, 201, JSONObject().put("success", true).put("user_id", id))
            }
        }
    }

    private fun logIn(exchange: HttpExchange, query: Map<String, String>) {
        val account = accounts[query["username"]]
        if (account == null || account.password != query["password"]) {
            reply(exchange, 401, error("Wrong username or password"))
            return
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        val exp = Instant.now().plusSeconds(3600).toString()
        reply(exchange, 200, JSONObject().put("success", true).put("token", token).put("exp", exp))
    }

    private fun authorized(exchange: HttpExchange): Account? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return tokens[token] ?: null.also { reply(exchange, 401, error("Invalid or missing token")) }
    }

    private fun error(message: String) = JSONObject().put("success", false).put("error", message)

    private fun body(exchange: HttpExchange) = JSONObject(exchange.requestBody.bufferedReader().readText())

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
