// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.exception

import java.io.IOException
import okhttp3.Response

/** A reply that arrived but could not be turned into a result; errorCode is the server's code. */
open class ParseException(
    val errorCode: String,
    message: String?,
    @Suppress("UNUSED_PARAMETER") response: Response?,
) : IOException(message)
