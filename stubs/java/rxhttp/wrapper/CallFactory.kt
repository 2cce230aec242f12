// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper

import okhttp3.Call

/** Anything that can make a fresh OkHttp call; rxhttp.toAwait / toAwaitString run it. */
interface CallFactory {
    fun newCall(): Call
}
