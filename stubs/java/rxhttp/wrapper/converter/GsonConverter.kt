// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.converter

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Writes postJson bodies with the given Gson (so a serializeNulls Gson keeps null fields). */
class GsonConverter private constructor(private val gson: Gson) {

    internal fun convert(value: Any?): RequestBody =
        gson.toJson(value).toRequestBody(JSON)

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        @JvmOverloads
        fun create(gson: Gson = Gson()): GsonConverter = GsonConverter(gson)
    }
}
