/*
 * Gives nullable strings one call per log level. Each call passes pushLog a one-letter level tag,
 * a title that defaults to "log", and the text, with null turned into an empty string.
 */
package cn.velravel.common.kt

/**
 * 错误日志
 * @param logTitle 日志标题
 */
fun String?.logE(logTitle: String = "log") {
    pushLog("e", logTitle, this ?: "")
}

/**
 * 信息日志
 * @param logTitle 日志标题
 */
fun String?.logI(logTitle: String = "log") {
    pushLog("i", logTitle, this ?: "")
}

/**
 * 调试日志
 * @param logTitle 日志标题
 */
fun String?.logD(logTitle: String = "log") {
    pushLog("d", logTitle, this ?: "")
}

/**
 * Verbose日志
 * @param logTitle 日志标题
 */
fun String?.logV(logTitle: String = "log") {
    pushLog("v", logTitle, this ?: "")
}

/**
 * 警告日志
 * @param logTitle 日志标题
 */
fun String?.logW(logTitle: String = "log") {
    pushLog("w", logTitle, this ?: "")
}

/**
 * 日志输出入口，当前不做任何处理
 */
private fun pushLog(logStr: String, logTitle: String = "log", content: String) {
}

/** 错误日志：logE(msg, tag) 与 msg.logE(tag) 同义 */
@JvmName("logEMessage")
fun logE(msg: String?, tag: String = "log") = msg.logE(tag)

/** 信息日志：logI(msg, tag) 与 msg.logI(tag) 同义 */
@JvmName("logIMessage")
fun logI(msg: String?, tag: String = "log") = msg.logI(tag)

/** 调试日志：logD(msg, tag) 与 msg.logD(tag) 同义 */
@JvmName("logDMessage")
fun logD(msg: String?, tag: String = "log") = msg.logD(tag)

/** 警告日志：logW(msg, tag) 与 msg.logW(tag) 同义 */
@JvmName("logWMessage")
fun logW(msg: String?, tag: String = "log") = msg.logW(tag)
