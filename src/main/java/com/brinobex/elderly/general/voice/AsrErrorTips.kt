/*
 * Turns a numeric speech-recognition error code, plus an optional raw message, into one short
 * spoken-style Chinese hint for elderly users. Each lookup tries the exact-code map, then the
 * ordered list of numeric ranges, then a fixed fallback sentence. All tables are immutable and
 * held in a single object, so calls carry no state and can happen in any order.
 */
package com.brinobex.elderly.general.voice

/**
 * ASR 错误码 → 老人友好简短中文提示
 *
 * - 句子简短、口语化、不出现技术词
 * - 找不到精确码时 fall back 到区间提示，区间没匹到才走兜底文案
 * - code <= 0 时优先返回非空白的原始消息
 */
object AsrErrorTips {

    /** 精确码映射（优先于区间提示） */
    private val TIPS: Map<Int, String> = mapOf(
        10005 to "语音服务授权有问题，请联系客服处理",
        10010 to "语音服务授权不足，请联系客服处理",
        11200 to "语音服务未开通或授权已到期，请联系客服处理",
        11201 to "今天的语音服务次数已用完，请明天再试，或联系客服开通更多次数",
        11202 to "当前说话的人有点多，请稍等一下再说",
        11203 to "当前使用语音的人较多，请稍后再试",
        11204 to "语音服务授权受限，请联系客服处理",
        11205 to "语音服务授权即将到期，请联系客服续费",
        11206 to "语音服务授权校验失败，请联系客服处理",
        11207 to "语音服务暂不可用，请联系客服处理",
        11210 to "语音服务账号不匹配，请联系客服处理",
        20011 to "语音服务账号不匹配，请联系客服处理",
        20016 to "语音服务授权无效，请联系客服处理",

        10014 to "说话时间太长没有反应，请松开后重新按住再说",
        10019 to "说话时间太长没有反应，请松开后重新按住再说",
        10101 to "语音会话已结束，请重新按住说话",
        10114 to "说话时间超过一分钟了，请松开后重新按住再说",
        10165 to "语音服务暂时不可用，请稍后再试",
        10200 to "网络连接不太稳定，请检查网络后重试",
        10221 to "语音服务暂时不可用，请稍后再试",
        10222 to "网络连接超时，请检查网络后重试",
        10223 to "语音服务暂时不可用，请稍后再试",
        10225 to "语音服务暂时不可用，请稍后再试",
        11502 to "语音服务暂时不可用，请稍后再试",
        11503 to "语音服务暂时不可用，请稍后再试",
        99999 to "网络连接中断，请检查网络后重试",

        // —— 录音格式 / 参数 ——
        10043 to "录音格式有问题，请退出重进后再说一次",
        10139 to "录音参数有问题，请退出重进后再说一次",
        10160 to "录音数据异常，请退出重进后再说一次",
        10161 to "录音数据异常，请退出重进后再说一次",
        10163 to "录音参数有问题，请退出重进后再说一次",

        10313 to "语音服务账号配置有误，请联系客服处理",
        10317 to "语音服务版本过低，请联系客服升级",

        18700 to "网络连接失败，请检查网络后重试",
        18701 to "网络不通，请检查网络后重试",
        18702 to "网络校验失败，请检查网络或设备时间是否正确",
        18703 to "网络响应异常，请检查网络后重试",
        18801 to "连接语音服务失败，请检查网络后重试",
        18802 to "等待识别结果超时，请检查网络后重试",
        18803 to "网络连接异常，请重新按住说话",
        18019 to "语音服务授权已过期，请联系客服处理",
        18704 to "语音服务账号未注册，请联系客服处理",
        18705 to "语音服务账号密钥有误，请联系客服处理",
        18707 to "语音服务授权已过期，请联系客服处理",
        18708 to "语音服务授权已满，请联系客服处理",
        18709 to "该账号未开通语音听写服务，请联系客服处理",
        18717 to "语音服务授权不足，请联系客服处理",
        18718 to "应用签名无效，请联系客服处理",
        18719 to "应用签名不唯一，请联系客服处理",

        18301 to "语音服务未初始化，请退出重进后再试",
        18304 to "录音参数异常，请退出重进后再试",
        18308 to "等待识别结果超时，请重新按住说话",
        18311 to "语音识别太频繁了，请稍等一下再说",
        18312 to "上一次识别还没结束，请稍等一下再说",
        18400 to "语音服务目录不可写，请重启应用后重试",
        18509 to "录音参数缺失，请退出重进后再试",
        18520 to "录音格式不支持，请退出重进后再试",
        18902 to "语音识别太频繁了，请稍等一下再说",

        19001 to "当前设备已被禁用语音服务，请联系客服处理",
        19004 to "网络不可用，请先连上网络再说",
        19005 to "当前设备未获得语音服务授权，请联系客服处理",
        19007 to "当前设备无法使用语音服务，请联系客服处理",
        19008 to "当前设备无法使用语音服务，请联系客服处理",

        20001 to "网络不可用，请先连上网络再说",
        20007 to "没有听到声音，请再靠近一点，慢慢说一遍",
        20008 to "没有听到声音，请再靠近一点，慢慢说一遍",
        20999 to "语音识别出了点问题，请稍后再试",
    )

    /** 区间兜底：按数字段返回笼统提示，覆盖精确码没收进来的剩余部分 */
    private val RANGE_TIPS: List<Pair<IntRange, String>> = listOf(
        10000..10099 to "语音服务暂时不可用，请稍后再试",
        10100..10199 to "语音识别超时了，请重新按住说话",
        10200..10299 to "网络连接不太稳定，请检查网络后重试",
        10300..10399 to "语音服务账号配置有误，请联系客服处理",
        11000..11199 to "语音服务暂时不可用，请稍后再试",
        11200..11299 to "语音服务授权不足，请联系客服处理",
        18000..18699 to "语音服务初始化失败，请重启应用后重试",
        18700..18799 to "网络或账号校验失败，请检查网络后重试",
        18800..18899 to "网络连接异常，请检查网络后重试",
        18900..18999 to "语音服务暂时不可用，请稍后再试",
        19000..19099 to "当前设备未获得语音服务授权，请联系客服处理",
        20000..20999 to "没听清您说的话，请再靠近一点，慢慢说一遍",
    )

    /**
     * Same text as the 20000..20999 range hint; returned both for non-positive codes without a
     * usable message and for positive codes that no table covers, such as 12000 or 30000.
     */
    private const val DEFAULT_TIP = "没听清您说的话，请再靠近一点，慢慢说一遍"

    /**
     * The result is never null or empty, and rawMessage is read only when code is zero or
     * negative; for positive codes it is ignored even when present.
     */
    fun of(code: Int, rawMessage: String? = null): String {
        // A blank message such as "  " counts as missing, so of(0, "  ") gives DEFAULT_TIP while
        // of(-1, "timeout") returns "timeout" unchanged.
        if (code <= 0) return rawMessage?.takeIf { it.isNotBlank() } ?: DEFAULT_TIP
        // Exact entries beat ranges: 10114 yields the one-minute hint rather than the 10100..10199
        // timeout hint.
        TIPS[code]?.let { return it }
        // Ranges are scanned in list order and the first match wins; gaps such as 10400..10999,
        // 11300..17999 and 19100..19999 fall through, while 18850 gets the 18800..18899 network
        // hint.
        RANGE_TIPS.firstOrNull { code in it.first }?.let { return it.second }
        // Reached for positive codes outside every range, e.g. 99998; 99999 itself is caught by
        // the exact map first.
        return DEFAULT_TIP
    }
}
