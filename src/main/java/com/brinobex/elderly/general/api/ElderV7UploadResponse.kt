package com.brinobex.elderly.general.api

// ------------------------------------------------------------------------
// 文件上传 (Upload)
// ------------------------------------------------------------------------
data class ElderV7UploadResponse(
    val url: String? = null,
    val path: String? = null
)
