// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.coroutines

/** A request that has not been sent yet; await() sends it and suspends until it is parsed. */
interface Await<T> {
    suspend fun await(): T
}
