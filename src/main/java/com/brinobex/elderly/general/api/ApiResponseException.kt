package com.brinobex.elderly.general.api

import okhttp3.Response
import rxhttp.wrapper.exception.ParseException

/**
 * 业务接口异常：携带HTTP响应、服务端错误码code、错误信息message及校验失败信息。
 */
class ApiResponseException(
    code: String,
    message: String,
    response: Response,
    val fieldErrors: Map<String, String>,
    /** 审核状态，可为空 */
    val auditStatus: Int? = null,
) : ParseException(code, message, response)
