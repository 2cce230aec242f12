// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.cache

enum class CacheMode {
    /** Network only; the cache is neither read nor written. */
    ONLY_NETWORK,
    /** Cache only; no request goes out, and a missing or expired entry fails with an IOException. */
    ONLY_CACHE,
    /** Network only, and a 2xx body is written to the cache. */
    NETWORK_SUCCESS_WRITE_CACHE,
}
