// Stand-in for the backend: serves GET /api/caller-index on localhost:8080 to the bearer tokens
// listed in stubs/users.json, with an index that expires 60 s from now.
package fi.mivalix.caller

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant

object IndexServer {
    private var server: HttpServer? = null

    fun start() {
        val users = JSONObject(File("stubs/users.json").readText())
        server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
            createContext("/api/caller-index") { exchange ->
                val user = users.optJSONObject(exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "))
                val body = user?.let { JSONObject(it.toString()).put("expires_at", Instant.now().plusSeconds(60).toString()).toString().toByteArray() }
                exchange.sendResponseHeaders(if (body == null) 401 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }
}
