/*
 * Collects the app's server addresses. Full URLs for the chat and AI services are built from hosts
 * when the object first initializes. Relative paths under /api/elder are kept as compile-time
 * constants for a caller to join to a host. The system property is read only once, at that first
 * access, so it must be set before then, and later changes are not seen. Path constants never
 * depend on the override, because only host values go through localServerOr. The two functions at
 * the end build per-session URLs from those same hosts.
 */
package com.brinobex.elderly.general.api

/**
 * API 路径常量
 */
object Url {
    /**
     * Because the prefix is const, every path below is a compile-time constant too, so editing it
     * changes each of them at once.
     */
    private const val API_PREFIX = "/api"

    // ========== 基础配置 ==========
    /**
     * The system property `elderly.server` (e.g. http://127.0.0.1:8080) points every host the app
     * names at one local server, the stand-in in stubs/backend; without it the app keeps its hosts.
     */
    private val LOCAL_SERVER: String? = System.getProperty("elderly.server")?.trimEnd('/')

    /**
     * Returns the override, if one is set, in place of the given host. The override has all
     * trailing slashes trimmed, so a value ending in one or more slashes loses them, and appended
     * paths such as /api/v1/sessions keep a single slash.
     */
    fun localServerOr(host: String): String = LOCAL_SERVER ?: host

    /**
     * Exposed as a plain static field for Java callers. LOCAL_SERVER must stay declared above
     * every localServerOr call, since properties initialize top to bottom; a call placed before it
     * would see null and silently keep the default host.
     */
    @JvmField val BASE_URL = localServerOr("https://new-app-api.example")

    /**
     * Private host behind the four chat URLs and elderlyChatSession. With the override set it
     * equals ELDERLY_AI_BASE_URL, so ELDERLY_CHAT_SESSIONS and ELDERLY_AI_SESSIONS then name the
     * same endpoint.
     */
    private val ELDERLY_CHAT_BASE_URL = localServerOr("http://203.0.113.20:8080")
    private const val DEFAULT_BASE_URL = "https://test-app-api.example"
    private const val DEFAULT_ELDERLY_AI_BASE_URL = "http://203.0.113.10"
    /**
     * Each of these strings is fixed at init from the host above, which must stay declared before
     * them; if it were moved below, the template would read the still-unset field and embed the
     * text null.
     */
    val ELDERLY_CHAT_SESSIONS = "$ELDERLY_CHAT_BASE_URL/api/v1/sessions"
    val ELDERLY_CHAT_STREAM = "$ELDERLY_CHAT_BASE_URL/api/v1/chat/stream"
    val ELDERLY_CHAT_HISTORY = "$ELDERLY_CHAT_BASE_URL/api/v1/chat-history"
    val ELDERLY_MUSIC_SEARCH = "$ELDERLY_CHAT_BASE_URL/api/v1/music/search"

    /**
     * Unlike the chat host, this one is public, and the AI endpoints below, as well as
     * elderlyAiChatHistory, derive from it.
     */
    val ELDERLY_AI_BASE_URL = localServerOr("http://chat.example")
    val ELDERLY_AI_SESSIONS = "$ELDERLY_AI_BASE_URL/api/v1/sessions"
    val ELDERLY_AI_CHAT_STREAM = "$ELDERLY_AI_BASE_URL/api/v1/chat/stream"
    val ELDERLY_AI_INTENT = "$ELDERLY_AI_BASE_URL/api/v1/intent"

    val ELDERLY_AI_SCENE_OPENING = "$ELDERLY_AI_BASE_URL/api/v1/scene-opening"


    // ========== 老年版 API（前缀 /api/elder） ==========
    const val ELDER_GLOBAL_CONFIG = "$API_PREFIX/elder/v1/config"
    const val ELDER_VERSION_CHECK = "$API_PREFIX/elder/v1/version/check"
    const val ELDER_INSTITUTION_LIST = "$API_PREFIX/elder/v1/institution/list"
    const val ELDER_AGREEMENTS = "$API_PREFIX/elder/v1/agreements"

    const val ELDER_AUTH_LOGIN = "$API_PREFIX/elder/v1/auth/login"
    const val ELDER_AUTH_SEND_CODE = "$API_PREFIX/elder/v1/auth/send-code"
    const val ELDER_AUTH_REFRESH  = "$API_PREFIX/elder/v1/auth/refresh"
    /**
     * Logout sits directly under v1, not under auth like login, send-code and refresh.
     */
    const val ELDER_AUTH_LOGOUT = "$API_PREFIX/elder/v1/logout"
    const val ELDER_USER_DESTROY    = "$API_PREFIX/elder/v1/user/destroy"
    const val ELDER_USER_PUSH_ID = "$API_PREFIX/elder/v1/user/push-id"

    const val ELDER_USER_PROFILE_UPDATE = "$API_PREFIX/elder/v2/user/profile/update"
    const val ELDER_USER_PROFILE = "$API_PREFIX/elder/v2/user/profile"
    const val ELDER_USER_CHANNEL_BIND  = "$API_PREFIX/elder/v2/user/channel-bind"
    const val ELDER_USER_INTEREST  = "$API_PREFIX/elder/v2/user/interest"

    const val ELDER_V6_REMINDERS = "$API_PREFIX/elder/v6/reminders"
    const val ELDER_V6_REMINDER_DETAIL = "$API_PREFIX/elder/v6/reminders/detail"

    const val ELDER_DIGITAL_ROLES = "$API_PREFIX/elder/v7/digital/roles"

    /**
     * Each path carries its own version segment, so endpoints of one feature can differ: the role
     * list is on v7 while select and update stay on v4.
     */
    const val ELDER_DIGITAL_ROLE_SELECT = "$API_PREFIX/elder/v4/digital/roles/select"
    const val ELDER_DIGITAL_ROLE_UPDATE = "$API_PREFIX/elder/v4/digital/roles/update"

    const val ELDER_HEALTH_DEVICE_SCAN = "$API_PREFIX/elder/v4/health/device/scan"
    const val ELDER_HEALTH_DEVICE_STATUS = "$API_PREFIX/elder/v4/health/device/status"
    const val ELDER_HEALTH_DASHBOARD = "$API_PREFIX/elder/v4/health/dashboard"

    /** 老年版 APP：提交语音播报 */
    const val ELDER_HEALTH_VOICE_BROADCAST = "$API_PREFIX/elder/v6/health/broadcast"
    const val ELDER_V7_UPLOAD = "$API_PREFIX/elder/v7/upload"
    const val ELDER_V7_FAMILY_VOICE = "$API_PREFIX/elder/v7/family/voice"
    const val ELDER_V7_FAMILY_ORDER = "$API_PREFIX/elder/v7/family/order"
    const val ELDER_V7_FAMILY_CREATE = "$API_PREFIX/elder/v7/family/create"
    const val ELDER_V7_FAMILY_PRODUCT = "$API_PREFIX/elder/v7/family/product"
    const val ELDER_V7_FAMILY_ROLES = "$API_PREFIX/elder/v7/family/roles"
    const val ELDER_V7_FAMILY_HIGHLIGHT = "$API_PREFIX/elder/v7/family/highlight"
    const val ELDER_V7_FAMILY_GENERATE = "$API_PREFIX/elder/v7/family/generate"
    /**
     * Status and retry nest under the generate path, all on v7.
     */
    const val ELDER_V7_FAMILY_GENERATE_STATUS = "$API_PREFIX/elder/v7/family/generate/status"
    const val ELDER_V7_FAMILY_GENERATE_RETRY = "$API_PREFIX/elder/v7/family/generate/retry"
    /**
     * Messages are listed on v4, but marking them read uses the v3 path declared further down.
     */
    const val ELDER_V4_MESSAGES = "$API_PREFIX/elder/v4/messages"

    /** 多渠道列表 */
    const val ELDER_CHANNEL_LIST = "$API_PREFIX/elder/v2/channel/list"
    /** 多渠道检测 */
    const val ELDER_CHANNEL_CHECK = "$API_PREFIX/elder/v2/channel/check"

    const val ELDER_V6_REMINDER_SYNC = "$API_PREFIX/elder/v6/reminders/sync"

    // ========== 老年版活动/比赛 API ==========
    const val ELDER_ACTIVITY_REGISTER = "$API_PREFIX/elder/v1/activity/register"
    const val ELDER_ACTIVITY_CANCEL = "$API_PREFIX/elder/v1/activity/cancel"
    const val ELDER_ACTIVITY_REGISTRATIONS = "$API_PREFIX/elder/v1/activity/my-registrations"

    const val ELDER_ACTIVITY_DETAIL = "$API_PREFIX/elder/v2/activity/detail"
    const val TEAM_JOIN_INFO  = "$API_PREFIX/elder/v1/team/join-info"
    const val QR_SCAN               = "$API_PREFIX/elder/v1/team/join"

    const val ELDER_MATCH_DETAIL = "$API_PREFIX/elder/v2/match/detail"
    const val ELDER_MATCH_RANKING = "$API_PREFIX/elder/v2/match/ranking"
    const val ELDER_MATCH_SIGNIN = "$API_PREFIX/elder/v2/match/signin"

    // ========== 老年版我的动态 API ==========
    const val ELDER_MOMENTS_HOME = "$API_PREFIX/elder/v3/photos"
    const val ELDER_MOMENTS_ACTIVITY_LIST = "$API_PREFIX/elder/v3/activity-photos"
    const val ELDER_MOMENTS_MATCH_LIST = "$API_PREFIX/elder/v3/match-photos"
    const val ELDER_MOMENTS_SHARE_REPORT = "$API_PREFIX/elder/v3/share/report"

    // ========== 老年版事件流与健康助手 API ==========
    const val ELDER_EVENT_FEED = "$API_PREFIX/elder/v1/feed/list"
    const val ELDER_HEALTH_REPORTS = "$API_PREFIX/elder/v2/health/reports"
    const val ELDER_HEALTH_REPORT_DETAIL = "$API_PREFIX/elder/v2/health/report/detail"
    const val ELDER_HEALTH_REPORT_CREATE = "$API_PREFIX/elder/v2/health/report/create"
    const val ELDER_HEALTH_REPORT_STATUS = "$API_PREFIX/elder/v2/health/report/status"
    const val ELDER_HEALTH_REPORT_UPLOAD_TOKEN = "$API_PREFIX/elder/v2/health/report/upload/token"
    const val ELDER_HEALTH_STATIONS = "$API_PREFIX/elder/v6/health/stations"

    // ========== 老年版功能口径 ==========
    const val ELDER_AI_AVATAR_SAVE = "$API_PREFIX/elder/v1/ai/avatar/save"

    const val ELDER_V7_SHOP_PRODUCTS = "$API_PREFIX/elder/v7/shop/products"
    const val ELDER_V7_SHOP_ORDERS = "$API_PREFIX/elder/v7/shop/orders"
    /**
     * Refund detail is on v7, while refund preview and submission use v6 and order preview, pay,
     * detail and cancel use v3, so the version must be checked per call.
     */
    const val ELDER_V7_SHOP_ORDER_REFUND_DETAIL = "$API_PREFIX/elder/v7/shop/order/refund/detail"

    // v3 商品
    const val ELDER_V3_SHOP_PRODUCTS = "$API_PREFIX/elder/v3/shop/products"
    const val ELDER_V3_SHOP_PRODUCT = "$API_PREFIX/elder/v3/shop/product"

    // v3 商品订单
    const val ELDER_V3_SHOP_ORDER_PREVIEW = "$API_PREFIX/elder/v3/shop/order/preview"
    const val ELDER_V3_SHOP_ORDER_PAY = "$API_PREFIX/elder/v3/shop/order/pay"
    const val ELDER_V3_SHOP_ORDER_DETAIL = "$API_PREFIX/elder/v3/shop/order/detail"
    const val ELDER_V3_SHOP_ORDER_CANCEL = "$API_PREFIX/elder/v3/shop/order/cancel"

    // v6 退款
    const val ELDER_V6_SHOP_ORDER_REFUND_PREVIEW = "$API_PREFIX/elder/v6/shop/order/refund/preview"
    const val ELDER_V6_SHOP_ORDER_REFUND = "$API_PREFIX/elder/v6/shop/order/refund"

    // v3 增值服务
    const val ELDER_V3_SHOP_VALUE_ADDED_LIST = "$API_PREFIX/elder/v3/shop/value-added/list"

    // v3 消息已读
    const val ELDER_V3_MESSAGE_READ = "$API_PREFIX/elder/v3/messages/read"

    // v7 引导
    const val ELDER_V7_GUIDE_STATUS = "$API_PREFIX/elder/v7/guide/status"
    const val ELDER_V7_GUIDE_EXIT = "$API_PREFIX/elder/v7/guide/exit"

    // v6 记忆
    const val ELDER_V6_MEMORIES = "$API_PREFIX/elder/v6/memories"
    const val ELDER_MEMORIES_CHECK_UPDATE = "$API_PREFIX/elder/v6/memories/check-update"

    /**
     * Appends the session id and /messages to the AI sessions URL. The scene id is added as a
     * scene_id query parameter only when it is non-null. Neither value is encoded here, so both
     * are inserted as given; for example, session abc with scene s1 yields
     * ELDERLY_AI_SESSIONS/abc/messages?scene_id=s1, and a null scene drops the query.
     */
    fun elderlyAiChatHistory(sessionId: String, sceneId: String? = null): String {
        val base = "$ELDERLY_AI_SESSIONS/$sessionId/messages"
        return sceneId?.let { "$base?scene_id=$it" } ?: base
    }

    /**
     * Builds on the chat host rather than the AI host, giving the same text as
     * ELDERLY_CHAT_SESSIONS plus a slash and the id; under the override it matches the AI sessions
     * URL for that id.
     */
    fun elderlyChatSession(sessionId: String): String = "$ELDERLY_CHAT_BASE_URL/api/v1/sessions/$sessionId"

}
