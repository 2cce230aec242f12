/*
 * Defines every navigation route as a string, either a fixed path or a pattern with {name}
 * placeholders and optional query parameters. Each parameterised pattern has a builder function
 * that fills in real values. The *_ARG constants are the placeholder names, so one key serves both
 * the pattern and argument lookup from a back stack entry. A pattern and its builder must agree on
 * path segments and query keys, because a built route is matched only if it fits the declared
 * pattern.
 */
package com.brinobex.elderly.general.nav

import android.net.Uri

object AppRoutes {
    const val SHOP_PRODUCT_ID_ARG = "productId"
    const val SHOP_PRODUCT_ONLINE_DISCOUNT_PRICE_ARG = "onlineDiscountPrice"
    const val SHOP_ORDER_ID_ARG = "orderId"
    const val ACTIVITY_ID_ARG = "activityId"
    const val MATCH_ID_ARG = "matchId"
    const val MOMENT_ALBUM_ID_ARG = "albumId"
    const val HEALTH_SCROLL_TO_CONSULT_ARG = "scrollToConsult"
    const val TIME_RECORD_ITEM_KEY_ARG = "time_record_item_key"
    const val TIME_RECORD_IMAGE_INDEX_ARG = "time_record_image_index"
    const val AI_FAMILY_APPEARANCE_RELATION_ARG = "relation"
    const val AI_FAMILY_VOICE_GENDER_ARG = "gender"
    const val AI_FAMILY_AVATAR_VIDEO_URL_ARG = "videoUrl"

    const val LOGIN = "login"
    const val HOME = "home"
    const val MESSAGE_LIST = "message_list"
    const val EVENT_CENTER_V2 = "event_center_v2"
    const val VOICE_CALL = "voice_call"
    const val CHANNEL_CODE = "channel_code"
    const val CHANNEL_CODE_SCAN = "channel_code_scan"
    const val HEALTH_REPORT_UPLOAD = "health_report_upload"
    const val HEALTH_REPORT_ANALYSIS = "health_report_analysis"
    const val HEALTH_REPORT_ANALYSIS_PROGRESS = "health_report_analysis_progress"
    const val HEALTH_REPORT_ANALYSIS_DETAIL = "health_report_analysis_detail"
    const val HEALTH = "health"
    /**
     * The scroll flag is a query argument on the same "health" path, and HEALTH_EXPERT_CONSULT
     * fills this pattern with true.
     */
    const val HEALTH_ROUTE = "health?${HEALTH_SCROLL_TO_CONSULT_ARG}={$HEALTH_SCROLL_TO_CONSULT_ARG}"
    const val HEALTH_EXPERT_CONSULT = "health?${HEALTH_SCROLL_TO_CONSULT_ARG}=true"
    const val TOOLBOX = "toolbox"
    const val SETTINGS = "settings"
    const val COMPLAINT = "complaint"
    const val TIME_RECORD = "time_record"
    const val ACTIVITY_RECORDS = "activity_records"
    const val MOMENTS = "moments"
    const val PROFILE_INFO = "profile_info"
    const val SCAN_QR = "scan_qr"
    const val CUSTOMER_SERVICE = "customer_service"
    const val DEBUG = "debug"
    
    // 调试页面路由
    const val DEBUG_VOICE_LOTTIE = "debug/voice-lottie"
    const val DEBUG_MMKV = "debug/mmkv"
    const val DEBUG_TASKS = "debug/tasks"
    const val DEBUG_WX_MINIPROGRAM = "debug/wx-miniprogram"
    const val DEBUG_PUSH_IDS = "debug/push-ids"
    const val DEBUG_TTS = "debug/tts"
    const val DEBUG_AI_FAMILY_VOICE = "debug/ai-family-voice"
    const val DEBUG_AVATAR_VIDEO = "debug/avatar-video"
    
    // 商城路由
    const val SHOP_PRODUCT_DETAIL = "toolbox/product/{$SHOP_PRODUCT_ID_ARG}?$SHOP_PRODUCT_ONLINE_DISCOUNT_PRICE_ARG={$SHOP_PRODUCT_ONLINE_DISCOUNT_PRICE_ARG}"
    const val SHOP_CONFIRM_ORDER = "toolbox/confirm/{$SHOP_PRODUCT_ID_ARG}"
    const val SHOP_ORDERS = "toolbox/orders"
    const val SHOP_ORDER_DETAIL = "toolbox/order/{$SHOP_ORDER_ID_ARG}"
    const val SHOP_REFUND_APPLY = "toolbox/refund/{$SHOP_ORDER_ID_ARG}"
    const val SHOP_REFUND_DETAIL = "toolbox/refund_detail/{$SHOP_ORDER_ID_ARG}"
    const val SHOP_PAYMENT_RESULT = "toolbox/payment_result/{$SHOP_ORDER_ID_ARG}"

    // Moments
    const val MOMENT_ALBUM = "moment_album/{$MOMENT_ALBUM_ID_ARG}"

    // Match / Activity
    const val ACTIVITY_DETAIL = "activity_detail/{$ACTIVITY_ID_ARG}"
    const val MATCH_DETAIL = "match_detail/{$MATCH_ID_ARG}"
    const val ACTIVITY_REGISTER = "activity_register/{$ACTIVITY_ID_ARG}"
    const val TEAM_SCORE_RANKING = "team_score_ranking/{$MATCH_ID_ARG}"

    // Time Records
    const val TIME_RECORD_VIDEO_DETAIL = "time_record/video/{$TIME_RECORD_ITEM_KEY_ARG}"
    const val TIME_RECORD_IMAGE_DETAIL =
        "time_record/image/{$TIME_RECORD_ITEM_KEY_ARG}?$TIME_RECORD_IMAGE_INDEX_ARG={$TIME_RECORD_IMAGE_INDEX_ARG}"

    // AI Family
    const val AI_FAMILY = "ai_family"
    const val AI_FAMILY_APPEARANCE = "ai_family_appearance/{$AI_FAMILY_APPEARANCE_RELATION_ARG}"
    const val AI_FAMILY_CUSTOMER_SERVICE = "ai_family_customer_service"
    const val AI_FAMILY_GENDER = "ai_family_gender"
    const val AI_FAMILY_VOICE = "ai_family_voice/{$AI_FAMILY_VOICE_GENDER_ARG}"
    const val AI_FAMILY_AGE = "ai_family_age"
    const val AI_FAMILY_NAME = "ai_family_name"
    const val AI_FAMILY_GUIDE = "ai_family_guide"
    const val AI_FAMILY_CREATION = "ai_family_creation"
    const val AI_FAMILY_COMPANION = "ai_family_companion"
    const val AI_FAMILY_AVATAR = "ai_family_avatar/{$AI_FAMILY_AVATAR_VIDEO_URL_ARG}"


    /**
     * Builds the product detail route. The discount price is trimmed, dropped if blank, and
     * URI-encoded before it becomes a query parameter. For productId 42, " 9.90 " gives
     * "toolbox/product/42?onlineDiscountPrice=9.90", while null or "  " gives
     * "toolbox/product/42".
     */
    fun shopProductDetail(productId: Long, onlineDiscountPrice: String? = null): String {
        val query = onlineDiscountPrice
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { Uri.encode(it) }
            ?.let { "?$SHOP_PRODUCT_ONLINE_DISCOUNT_PRICE_ARG=$it" }
            ?: ""
        return "toolbox/product/$productId$query"
    }

    /**
     * Numeric ids are inserted without encoding because their decimal form holds no reserved
     * characters, so 42 gives "toolbox/confirm/42".
     */
    fun shopConfirmOrder(productId: Long): String = "toolbox/confirm/$productId"

    fun shopOrderDetail(orderId: Long): String = "toolbox/order/$orderId"

    fun shopRefundApply(orderId: Long): String = "toolbox/refund/$orderId"

    fun shopRefundDetail(orderId: Long): String = "toolbox/refund_detail/$orderId"

    fun shopPaymentResult(orderId: Long): String = "toolbox/payment_result/$orderId"

    /**
     * Album ids are free strings, so they are encoded to keep a '/' or '?' from splitting the
     * path; "a/b" becomes "moment_album/a%2Fb".
     */
    fun momentAlbum(albumId: String): String = "moment_album/${Uri.encode(albumId)}"

    /**
     * Activity and match builders take Int ids that fill the same ACTIVITY_ID_ARG and MATCH_ID_ARG
     * placeholders shared by the detail, register and ranking patterns.
     */
    fun activityDetail(activityId: Int): String = "activity_detail/$activityId"

    fun matchDetail(matchId: Int): String = "match_detail/$matchId"

    fun activityRegister(activityId: Int): String = "activity_register/$activityId"

    fun teamScoreRanking(matchId: Int): String = "team_score_ranking/$matchId"

    /**
     * The item key is inserted as is, so it must hold no '/', '?' or '#' for the route to match
     * TIME_RECORD_VIDEO_DETAIL.
     */
    fun timeRecordVideoDetail(itemKey: String): String = "time_record/video/$itemKey"

    /**
     * The image index query is always appended, so key "k1" with the default gives
     * "time_record/image/k1?time_record_image_index=0".
     */
    fun timeRecordImageDetail(itemKey: String, imageIndex: Int = 0): String {
        return "time_record/image/$itemKey?$TIME_RECORD_IMAGE_INDEX_ARG=$imageIndex"
    }

    fun aiFamilyAppearance(relation: Int): String = "ai_family_appearance/$relation"

    fun aiFamilyAvatar(videoUrl: String): String = "ai_family_avatar/${Uri.encode(videoUrl)}"

    /**
     * The gender string is inserted unencoded as the single path segment of AI_FAMILY_VOICE.
     */
    fun aiFamilyVoice(gender: String): String = "ai_family_voice/$gender"
}
