// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.parse

import java.io.IOException
import okhttp3.Response

/** Turns a whole OkHttp response into a value. */
interface Parser<T> {
    @Throws(IOException::class)
    fun onParse(response: Response): T
}
