package com.brinobex.elderly.general.announcement

import com.brinobex.elderly.general.api.IntentData

// ==================== 统一结果（复用 IntentData）====================

data class MessageProactiveResult(
    val reply: String?,
    val action: String? = null,
    val taskCompleted: Boolean = false,
    val messageProactive: Boolean = true,
    val normalIntent: IntentData? = null,
    val normalTaskCompleted: Boolean = false,
)
