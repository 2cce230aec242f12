// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.coroutines.Await
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.parse.Parser

/** Each await() makes a new call, sends it with OkHttp's enqueue and parses the reply with [parser] on OkHttp's thread. */
fun <T> CallFactory.toAwait(parser: Parser<T>): Await<T> = object : Await<T> {
    override suspend fun await(): T = newCall().awaitParsed(parser)
}

/** The body as text; a non-2xx reply throws HttpStatusCodeException. */
fun CallFactory.toAwaitString(): Await<String> = toAwait(StringParser)

private object StringParser : Parser<String> {
    override fun onParse(response: Response): String {
        if (!response.isSuccessful) throw HttpStatusCodeException(response)
        return response.body.string()
    }
}

/** Cancelling the coroutine cancels the call. */
private suspend fun <T> Call.awaitParsed(parser: Parser<T>): T = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            continuation.resumeWith(runCatching { response.use { parser.onParse(it) } })
        }
    })
}
