// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

object UriUtil {
    /** The Uri's display name from its ContentResolver, else its last path segment. */
    @JvmStatic
    fun displayName(uri: Uri, context: Context): String? {
        val queried = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()
        return queried?.takeIf { it.isNotEmpty() } ?: uri.lastPathSegment
    }
}
