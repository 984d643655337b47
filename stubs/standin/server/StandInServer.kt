/*
 * Stand-in for the push and membership servers, which can't be reached from here: a small HTTP
 * server (the JDK's HttpServer) on 127.0.0.1 and a free port. Tests and the example host start it
 * and point the modules' configs at `url`.
 */
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class StandInServer private constructor(private val http: HttpServer) {
    val url: String = "http://127.0.0.1:${http.address.port}/"

    /** The push registrations received, oldest first. */
    val pushRegistrations = mutableListOf<JsonObject>()

    init {
        http.createContext("/push/register") { exchange ->
            val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            synchronized(this) { pushRegistrations += body }
            exchange.reply(200, JsonObject().apply { addProperty("result", "ok") })
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun HttpExchange.reply(code: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        @JvmStatic
        fun start(): StandInServer = StandInServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
    }
}
