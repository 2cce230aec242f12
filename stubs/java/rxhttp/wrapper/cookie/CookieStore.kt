// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.cookie

import java.io.File
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A CookieJar kept in memory and, for persistent cookies, in [directory]/cookies (one line per
 * cookie: the URL it came from, a tab, its Set-Cookie text). Expired cookies are dropped.
 */
class CookieStore(directory: File) : CookieJar {
    private val file = File(directory, "cookies")
    private val cookies = mutableListOf<Cookie>()
    private var loaded = false

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        load()
        for (cookie in cookies) {
            this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            this.cookies += cookie
        }
        removeExpired()
        save()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        load()
        removeExpired()
        return cookies.filter { it.matches(url) }
    }

    private fun removeExpired() {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt < now }
    }

    private fun load() {
        if (loaded) return
        loaded = true
        if (!file.isFile) return
        runCatching {
            file.readLines().forEach { line ->
                val tab = line.indexOf('\t')
                if (tab <= 0) return@forEach
                val url = line.substring(0, tab).toHttpUrlOrNull() ?: return@forEach
                Cookie.parse(url, line.substring(tab + 1))?.let { cookies += it }
            }
        }
    }

    private fun save() {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(cookies.filter { it.persistent }.joinToString("") { cookie ->
                val scheme = if (cookie.secure) "https" else "http"
                "$scheme://${cookie.domain}${cookie.path}\t$cookie\n"
            })
        }
    }
}
