/*
 * Sends JSON requests to the membership server over HttpURLConnection on the IO dispatcher. init
 * stores the server config and must run before any call, since server is lateinit. Each call picks
 * the live or pre-live base URL, adds Headers, the signed-in id and the JSON content type, writes
 * the body for POST, and turns a 200 answer into Success of the given Type; other statuses and
 * network exceptions become Error states.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import com.google.gson.Gson
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State

/**
 * The membership server's JSON API. Every call sends Headers and the signed-in id.
 */
object Api {
    private lateinit var server: Config.Server
    private val gson = Gson()

    /** While on, calls go to the pre-live server. */
    var isPreLive = false

    fun init(config: Config) {
        server = config.productServer
    }

    /**
     * Read on every call, so switching isPreLive affects the next request without a new init.
     */
    private val baseUrl: String
        get() = if (isPreLive) server.preLiveUrl else server.baseUrl

    suspend fun <T> get(path: String, type: Type): Result<T> = call("GET", path, null, type)

    suspend fun <T> post(path: String, body: Any, type: Type): Result<T> = call("POST", path, gson.toJson(body), type)

    private suspend fun <T> call(method: String, path: String, body: String?, type: Type): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                Headers.values.forEach { (k, v) -> connection.setRequestProperty(k, v) }
                PinkfongID.userID?.let { connection.setRequestProperty("X-Pid", it) }
                // Set after the Headers entries, so it replaces any Content-Type the map holds.
                connection.setRequestProperty("Content-Type", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading responseCode sends the request; only 200 counts as success, so 201 or
                // 204 end as UnknownError.
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect()
                    return@withContext Result.Error(stateOf(code))
                }
                val text = connection.inputStream.use { it.reader().readText() }
                connection.disconnect()
                Result.Success(gson.fromJson<T>(text, type))
            } catch (e: UnknownHostException) {
                Result.Error(State.NotConnectedToInternet)
            } catch (e: ConnectException) {
                Result.Error(State.NotConnectedToInternet)
            } catch (e: SocketTimeoutException) {
                Result.Error(State.HttpRequestTimeout)
            } catch (e: IOException) {
                Result.Error(State.UnknownError)
            }
        }

    /**
     * For example 404 becomes UnknownError and 503 ServerError.
     */
    private fun stateOf(code: Int): State = when (code) {
        HttpURLConnection.HTTP_BAD_REQUEST -> State.HttpBadRequest
        HttpURLConnection.HTTP_UNAUTHORIZED -> State.HttpRequestUnauthorized
        HttpURLConnection.HTTP_CLIENT_TIMEOUT -> State.HttpRequestTimeout
        in 500..599 -> State.ServerError
        else -> State.UnknownError
    }
}
