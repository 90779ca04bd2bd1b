/*
 * Sends a GET through Volley, turns the body into the given class with Gson in
 * parseNetworkResponse and hands the result to the listener in deliverResponse; a body Gson
 * rejects with JsonParseException reaches the error listener as a ParseError.
 */
package app.core.common.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException

/** A GET whose JSON body Gson turns into [clazz]. */
class GsonRequest<T>(
    url: String,
    private val clazz: Class<T>,
    private val headers: Map<String, String>?,
    private val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener
) : Request<T>(Method.GET, url, errorListener) {

    /**
     * Null headers fall back to the base request's headers.
     */
    override fun getHeaders(): Map<String, String> = headers ?: super.getHeaders()

    override fun deliverResponse(response: T) = listener.onResponse(response)

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        // The charset comes from the response's Content-Type, UTF-8 when it names none, and the
        // cache entry follows the response's cache headers.
        val json = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        Response.success(Gson().fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JsonParseException) {
        Response.error(ParseError(e))
    }
}
