// Replacement of the app's API server, which cannot be had here: Kotlin on the JDK's
// com.sun.net.httpserver, started in-process by the tests and the start command. It keeps
// accounts, sessions, earned incentives and drive records in memory, seeded from seed.json beside
// this file. Refusals are 4xx replies whose text says why; {"status":408} asks for a retry.
package jalsavel.jp.co.porsche.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class ApiServer(private val port: Int = 18080, seedFile: File = File("stubs/server/seed.json")) {

    class History(val userId: String) {
        val positions = mutableListOf<Map<String, Any?>>()
        var state = "recording"
    }

    private class Position(val lat: Double?, val lng: Double?, val time: String?)

    private val gson = Gson()
    private val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val users = ConcurrentHashMap<String, Map<String, String>>()
    private val sessions = ConcurrentHashMap<String, String>()
    val earned = ConcurrentHashMap<String, MutableSet<String>>()
    val histories = ConcurrentHashMap<String, History>()
    private val failures = ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>()
    private val historyIds = AtomicInteger(0)
    private var server: HttpServer? = null

    fun start(): ApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    /** The next calls to path answer "408" ({"status":408}) or "drop" (the connection closes unanswered), in turn. */
    fun failNext(path: String, vararg modes: String) {
        failures.getOrPut(path) { ConcurrentLinkedQueue() }.addAll(modes)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            failures[path]?.poll()?.let { mode ->
                if (mode == "drop") ex.close() else reply(ex, 200, gson.toJson(mapOf("status" to mode.toInt())))
                return
            }
            val p = params(ex)
            val session = ex.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
                    ?.firstOrNull { it.startsWith("session=") }?.substringAfter("=")
            val incentives = seed.getAsJsonArray("incentive").map { it.asJsonObject }
            when ("${ex.requestMethod} $path") {
                "GET /api/login" -> ok(ex, mapOf("user_id" to sessions[session ?: ""], "session_id" to session?.takeIf { sessions.containsKey(it) }))
                "POST /api/signup" -> {
                    val missing = listOf("user_id", "password", "user_name", "user_place").filter { p[it].isNullOrEmpty() }
                    when {
                        missing.isNotEmpty() -> reply(ex, 400, "入力されていない項目があります: ${missing.joinToString()}")
                        users.putIfAbsent(p["user_id"]!!, p + ("create_at" to now())) != null -> reply(ex, 409, "このユーザーIDは登録済みです")
                        else -> login(ex, p["user_id"]!!)
                    }
                }
                "POST /api/login" -> {
                    val user = users[p["user_id"] ?: ""]
                    if (user == null || user["password"] != p["password"]) reply(ex, 401, "ユーザーIDまたはパスワードが違います")
                    else login(ex, user["user_id"]!!)
                }
                "GET /api/user" -> user(ex, p) { ok(ex, it.filterKeys { key -> key != "password" }) }
                "GET /api/logout" -> {
                    session?.let { sessions.remove(it) }
                    ex.responseHeaders.add("Set-Cookie", "session=; Path=/; Max-Age=0")
                    ok(ex, emptyMap())
                }
                "GET /api/incentive" -> ok(ex, mapOf("incentive" to incentives, "more" to false))
                "GET /api/user/incentive" -> user(ex, p) { user ->
                    val ids = earned[user["user_id"]] ?: emptySet<String>()
                    ok(ex, mapOf("incentive" to incentives.filter { ids.contains(it["id"].asString) }, "more" to false))
                }
                "GET /api/config" -> ok(ex, mapOf("rec" to seed.getAsJsonObject("config")["rec"]))
                "POST /api/record/begin" -> user(ex, p) { user ->
                    val id = "${historyIds.incrementAndGet()}"
                    histories[id] = History(user["user_id"]!!).apply { positions.add(position(p)) }
                    ok(ex, mapOf("history_id" to id))
                }
                "POST /api/record", "POST /api/record/end", "POST /api/record/kill" -> {
                    val history = histories[p["history_id"] ?: ""]
                    if (history == null || history.userId != p["user_id"] || history.state != "recording") {
                        reply(ex, 404, "記録がありません")
                    } else {
                        when (path) {
                            "/api/record" -> history.positions.addAll(gson.fromJson(p["positions"], Array<Position>::class.java).map { mapOf("lat" to it.lat, "lng" to it.lng, "time" to it.time) })
                            "/api/record/end" -> history.apply { positions.add(position(p)); state = "ended" }
                            else -> history.state = "killed"
                        }
                        ok(ex, emptyMap())
                    }
                }
                "POST /api/incentive" -> user(ex, p) { user ->
                    if (incentives.none { it["id"].asString == p["incentive_id"] }) reply(ex, 404, "インセンティブがありません")
                    else ok(ex, emptyMap(), if (earned.getOrPut(user["user_id"]!!) { ConcurrentHashMap.newKeySet() }.add(p["incentive_id"]!!)) 1 else 0)
                }
                "GET /api/news" -> ok(ex, mapOf("news" to seed["news"]))
                "GET /api/gallery" -> ok(ex, mapOf("gallery" to seed["gallery"]))
                "GET /api/links" -> ok(ex, mapOf("links" to seed["links"]))
                "GET /app/all/" -> routes(ex, "すべてのルート", histories)
                "GET /app/myroutes/" -> routes(ex, "マイルート", histories.filterValues { it.userId == sessions[session ?: ""] })
                else -> {
                    val id = Regex("/shared/images/(.+)\\.png").matchEntire(path)?.groupValues?.get(1)
                    val index = incentives.indexOfFirst { it["id"].asString == id }
                    if (index < 0) reply(ex, 404, "not found") else image(ex, index)
                }
            }
        } catch (e: Exception) {
            reply(ex, 500, e.toString())
        }
    }

    private fun login(ex: HttpExchange, userId: String) {
        val session = UUID.randomUUID().toString()
        sessions[session] = userId
        ex.responseHeaders.add("Set-Cookie", "session=$session; Path=/; Max-Age=2592000")
        ok(ex, mapOf("user_id" to userId, "session_id" to session))
    }

    private fun user(ex: HttpExchange, p: Map<String, String>, found: (Map<String, String>) -> Unit) {
        users[p["user_id"] ?: ""]?.let(found) ?: reply(ex, 404, "ユーザーが見つかりません")
    }

    private fun position(p: Map<String, String>) = mapOf("lat" to p["lat"]?.toDouble(), "lng" to p["lng"]?.toDouble(), "time" to p["time"])

    private fun routes(ex: HttpExchange, title: String, list: Map<String, History>) {
        val items = list.entries.sortedBy { it.key.toInt() }.joinToString("") { (id, history) ->
            "<li>$id (${history.state}): " + history.positions.joinToString(" → ") { "${it["lat"]},${it["lng"]}" } + "</li>"
        }
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        reply(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>$title</h1><ul>$items</ul></body></html>")
    }

    private fun image(ex: HttpExchange, index: Int) {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.getHSBColor(index * 0.3f, 0.7f, 0.9f); fillRect(0, 0, 64, 64); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(ex: HttpExchange, fields: Map<String, Any?>, status: Int = 1) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply(ex, 200, gson.toJson(mapOf("status" to status) + fields))
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        val text = (ex.requestURI.rawQuery ?: "") + "&" + ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return text.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }

    private fun now() = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(java.util.Date())
}
