/*
 * Fetches a URL through Volley and hands the listener the raw NetworkResponse, so callers get the
 * body bytes and headers unchanged; caching is turned off, and any form parameters passed in are
 * sent as the request params.
 */
package cn.ixsaza.bbs

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class InputStreamVolleyRequest(method: Int, mUrl: String?, private val mListener: Response.Listener<NetworkResponse>,
                               errorListener: Response.ErrorListener?, params: HashMap<String, String> = HashMap()
) : Request<NetworkResponse>(method, mUrl, errorListener) {

    private val mParams: Map<String, String>
    var responseHeaders: Map<String, String>? = null

    init {
        mParams = params
        setShouldCache(false)
    }

    override fun getParams(): Map<String, String> {
        return mParams
    }

    override fun deliverResponse(response: NetworkResponse) {
        mListener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        // The headers are also kept on the request, written during parsing before the listener
        // runs.
        responseHeaders = response.headers
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }
}
