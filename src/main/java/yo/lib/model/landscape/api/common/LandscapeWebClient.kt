/*
 * Wraps a Retrofit service for the landscape server's /api/ endpoints, built once per instance
 * from the server URL, a JSON converter and the shared HTTP client. Each public method builds a
 * call, logs its URL, runs it synchronously on the caller's thread, and returns the decoded
 * ServerLandscapeInfo only for a 2xx response. Non-2xx responses and caught parse, I/O or security
 * exceptions all return null, so callers cannot tell the causes apart.
 */
package yo.lib.model.landscape.api.common

import com.google.gson.JsonSyntaxException

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import app.core.DebugLog

import app.server.config.ServerConfig

import okhttp3.MediaType.Companion.toMediaTypeOrNull

import retrofit2.Retrofit

import rs.lib.mp.net.HttpClientHolder

import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo
import yo.lib.model.server.LandscapeServer

class LandscapeWebClient {
    private val webService: LandscapeWebService
    init {
        // The media type is a constant, so the throw only guards against the parser rejecting it.
        val contentType = "application/json".toMediaTypeOrNull() ?: throw IllegalStateException("Required value was null.")
        // Ignoring unknown keys lets the server add fields without making decoding fail.
        val json = Json { ignoreUnknownKeys = true }
        val builder = Retrofit.Builder()
        // Retrofit needs a base URL ending in a slash, and endpoint paths resolve beneath it.
        builder.baseUrl(LandscapeServer.serverUrl + "/api/")
        builder.addConverterFactory(json.asConverterFactory(contentType))
        builder.client(HttpClientHolder.getClient())
        val retrofit: Retrofit = builder.build()
        webService = retrofit.create(LandscapeWebService::class.java)
    }

    fun getInfo(shortId: String): ServerLandscapeInfo? {
        val call = webService.getInfo(shortId)
        DebugLog.logDebug(TAG, "getInfo: ${call.request().url}")
        try {
            val resp = call.execute()
            DebugLog.logDebugFormat(TAG, "getInfo: resp code=%d", resp.code())
            if (resp.isSuccessful) {
                // A successful response can still carry no body, so the nullable cast passes null
                // through.
                return resp.body() as ServerLandscapeInfo?
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        } catch (e: SerializationException) {
            e.printStackTrace()
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        } catch (se: SecurityException) {
            DebugLog.logException(se)
        }
        // Reached for non-2xx codes and for every caught exception.
        return null
    }

    fun like(shortId: String): ServerLandscapeInfo? {
        // The cid entry must already hold a String, and because this cast runs before the try, a
        // failed cast is not caught here.
        val cid = ServerConfig.get().bag.get("cid") as String
        val call = webService.postLike(cid, shortId)
        DebugLog.logDebug(TAG, "like: ${call.request().url}")
        try {
            val resp = call.execute()
            DebugLog.logDebugFormat(TAG, "like: resp code=%d", resp.code())
            if (resp.isSuccessful) return resp.body() as ServerLandscapeInfo?
        }
        catch (je: JsonSyntaxException) {
            je.printStackTrace()
        }
        catch (e: SerializationException) {
            e.printStackTrace()
        }
        catch(ioe: IOException) {
            ioe.printStackTrace()
        }
        catch (se: SecurityException) {
            DebugLog.logException(se)
        }
        return null
    }

    /**
     * Follows the same flow as like but sends the dislike request.
     */
    fun dislike(shortId: String): ServerLandscapeInfo? {
        val cid = ServerConfig.get().bag.get("cid") as String
        val call = webService.postDislike(cid, shortId)
        DebugLog.logDebug(TAG, "dislike: ${call.request().url}")
        try {
            val resp = call.execute()
            DebugLog.logDebugFormat(TAG, "dislike: resp code=%d", resp.code())
            if (resp.isSuccessful) return resp.body() as ServerLandscapeInfo?
        }
        catch (je: JsonSyntaxException) {
            je.printStackTrace()
        }
        catch (e: SerializationException) {
            e.printStackTrace()
        }
        catch(ioe: IOException) {
            ioe.printStackTrace()
        }
        catch (se: SecurityException) {
            DebugLog.logException(se)
        }
        return null
   }

    companion object {
        private val TAG = "LandscapeWebClient"
    }
}
