/*
 * Base class for HTTP-backed providers. It checks the configured endpoint, opens connections with
 * an optional bearer token, and turns replies into JSON or typed ProviderError failures. A
 * subclass calls endpoint() to build a URL, then json() for a request-response exchange on the IO
 * dispatcher. It can also call open() directly and reuse responseText() and networkError() for the
 * same error mapping. Bad settings raise Configuration, transport failures raise Network, non-2xx
 * replies raise Http and unparsable bodies raise Protocol.
 */
package com.brirobex.privymermaid.provider

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

import org.json.JSONObject

abstract class HttpProviderSupport(
  private val endpoint: String,
  private val token: String
) {
  protected fun endpoint(path: String): URL {
    val base = endpoint.trim().trimEnd('/')
    if (base.isBlank()) throw ProviderError.Configuration("Set an endpoint in Settings before connecting.")
    return try {
      val parsed = URL(base)
      // Only http and https URLs with a non-blank host pass, so a file: URL is rejected here.
      if (parsed.protocol in setOf("http", "https") && parsed.host.isNotBlank()) {
        URL("$base/${path.trimStart('/')}")
      } else {
        throw ProviderError.Configuration("Use a complete http:// or https:// endpoint URL.")
      }
    } catch (error: ProviderError) {
      // Rethrown so the generic catch below does not replace the specific message with the
      // invalid-URL one.
      throw error
    } catch (_: Exception) {
      // A MalformedURLException from URL() lands here, for example when the scheme is missing or
      // unknown.
      throw ProviderError.Configuration("The configured endpoint is not a valid URL.")
    }
  }

  protected fun open(
    url: URL,
    method: String,
    jsonBody: JSONObject? = null,
    accept: String = "application/json"
  ): HttpURLConnection {
    try {
      // The cast relies on an http or https URL, as endpoint() produces. The connection comes back
      // with any body already written, so the caller next reads responseCode.
      return (url.openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        setRequestProperty("Accept", accept)
        // A blank token sends no Authorization header; otherwise surrounding whitespace is trimmed
        // after the Bearer prefix.
        if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${token.trim()}")
        if (jsonBody != null) {
          doOutput = true
          setRequestProperty("Content-Type", "application/json; charset=utf-8")
          // Writing the body opens the connection and sends the request. Any I/O failure here
          // becomes ProviderError.Network below.
          outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(jsonBody.toString()) }
        }
      }
    } catch (error: ProviderError) {
      throw error
    } catch (error: Exception) {
      throw ProviderError.Network("Could not connect to the configured endpoint.", error)
    }
  }

  /**
   * Blocking I/O runs on Dispatchers.IO, and finally disconnects the connection on every path, so
   * the caller only ever gets the parsed object.
   */
  protected suspend fun json(url: URL, method: String = "GET", body: JSONObject? = null): JSONObject =
    withContext(Dispatchers.IO) {
      val connection = open(url, method, body)
      try {
        val code = connection.responseCode
        val response = responseText(connection, code)
        if (code !in 200..299) {
          // A non-blank error body is appended, cut to 240 characters: a 500 with body "boom"
          // yields "Server returned HTTP 500: boom".
          val detail = response.takeIf { it.isNotBlank() }?.let { ": ${it.take(240)}" }.orEmpty()
          throw ProviderError.Http(code, "Server returned HTTP $code$detail")
        }
        try {
          JSONObject(response)
        } catch (exception: Exception) {
          throw ProviderError.Protocol("The server returned invalid JSON.", exception)
        }
      } catch (error: CancellationException) {
        // Cancellation is rethrown before the generic catch so that it is not wrapped as a network
        // error.
        throw error
      } catch (error: ProviderError) {
        throw error
      } catch (error: Exception) {
        throw networkError(error)
      } finally {
        connection.disconnect()
      }
    }

  protected fun responseText(connection: HttpURLConnection, code: Int): String {
    // For error codes, inputStream throws, so non-2xx bodies are read from errorStream. That
    // stream can be null, and null yields an empty string.
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
  }

  protected fun networkError(error: Throwable) = ProviderError.Network(
    "Could not complete the request. Check that the endpoint is running and reachable from this device.",
    error
  )

  protected fun requireModel(model: String) {
    if (model.isBlank()) {
      throw ProviderError.Configuration("Select or enter a model in Settings before sending a request.")
    }
  }

  // Disconnects as soon as the calling job starts cancelling, unblocking pending I/O.
  @OptIn(InternalCoroutinesApi::class)
  protected suspend fun HttpURLConnection.disconnectOnCancellation(): DisposableHandle =
    currentCoroutineContext().job.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { disconnect() }

  protected companion object {
    /**
     * Used for both the connect and the read timeout: 120,000 ms is two minutes for connecting and
     * for each blocking read.
     */
    const val TIMEOUT_MS = 120_000
  }
}
