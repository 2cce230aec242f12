// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.param

import com.brinobex.elderly.general.api.ResponseParser
import java.lang.reflect.Type
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.parse.Parser

/** Base of every RxHttp request; wrapResponseParser wraps a type in the app's ResponseParser. */
abstract class BaseRxHttp : CallFactory {
    companion object {
        @JvmStatic
        fun <T> wrapResponseParser(type: Type): Parser<T> = ResponseParser(type)
    }
}
