/*
 * Turns throwables into user-facing text and numeric codes. errorMsg maps network, timeout,
 * HTTP-status and parse failures to fixed messages. errorCode pulls out an HTTP status or a parse
 * code. show() sends either a throwable's message or a plain string to ToastUtils. The network
 * check gets its context from Utils.getApp().
 */
package cn.velravel.common.kt

import android.content.Context
import android.net.ConnectivityManager
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.JsonSyntaxException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException

/**
 * 全局弹Toast
 */
fun Throwable.show() {
    errorMsg.show()
}

/**
 * 全局弹Toast
 */
fun String?.show() {
    ToastUtils.showShort(this)
}

/**
 * 全局弹Toast：show(msg) 与 msg.show() 同义
 */
@JvmName("showMessage")
fun show(msg: String?) = msg.show()


/**
 * 获取异常错误码，用于错误提示
 */
val Throwable.errorCode: Int
    get() {
        // HTTP errors yield their status code. A ParseException whose code isn't numeric, e.g.
        // "abc", gives -1, and so does every other type.
        return when (this) {
            is HttpStatusCodeException -> statusCode
            is ParseException -> errorCode.toIntOrNull() ?: -1
            else -> -1
        }
    }

/**
 * 获取网络错误提示信息，用于错误提示
 */
val Throwable.errorMsg: String
    get() {
        return when (this) {
            is UnknownHostException -> {
                if (!isNetworkConnected(Utils.getApp())) {
                    "网络不可用，请检查网络设置"
                } else {
                    "网络不可用，请检查网络设置"
                }
            }
            is SocketTimeoutException, is TimeoutException, is TimeoutCancellationException -> "网络不可用，请检查网络设置"
            is ConnectException -> "网络不可用，请检查网络设置"
            is HttpStatusCodeException -> "Http状态码异常 $message"
            is JsonSyntaxException -> "数据解析失败,请检查数据是否正确"
            is ParseException -> message ?: errorCode
            else -> message ?: toString()
        }
    }

//判断联网
private fun isNetworkConnected(context: Context): Boolean {
    val mConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no default network, and that case counts as not
    // connected.
    val mNetworkInfo = mConnectivityManager.activeNetworkInfo
    return mNetworkInfo?.isAvailable ?: false
}
