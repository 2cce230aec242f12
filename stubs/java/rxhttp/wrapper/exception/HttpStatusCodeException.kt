// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.exception

import java.io.IOException
import okhttp3.Response

/**
 * A non-2xx HTTP reply. The body is read (and the response closed) when this is created, so
 * result holds the body text.
 */
class HttpStatusCodeException(response: Response) :
    IOException("${response.code} ${response.message} ${response.request.method} ${response.request.url}") {
    val statusCode: Int = response.code
    val result: String = response.body.use { it.string() }
}
