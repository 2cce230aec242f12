/*
 * Turns a model's recognized chat intent into local actions: opening other apps through launch
 * intents or URI schemes, dialing or texting a number, syncing reminders, or returning an in-app
 * route for the caller to navigate to. dispatchIntent expands an IntentData into individual
 * actions with ChatActionResolver and runs each one through dispatchTrackedIntent. That method
 * reports analytics and wraps the permission callback, then hands off to dispatchResolvedIntent,
 * which switches on the normalized intent name. Every handler returns a ModelIntentResult: a
 * user-facing message when something could not be done, and/or a route naming a screen. Permission
 * prompts go through a caller-supplied suspend callback, so a handler may suspend while the user
 * decides. Pure helpers parse reminder repeat rules and compute a reminder's first trigger time.
 */
package com.brinobex.elderly.general.intent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import cn.velravel.common.kt.logI
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.JsonElement
import com.brinobex.elderly.general.api.ElderlyChatApi
import com.brinobex.elderly.general.api.IntentData
import com.brinobex.elderly.general.api.Slots
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.contact.ContactPhoneLookupResult
import com.brinobex.elderly.general.contact.DeviceContactRepository
import com.brinobex.elderly.general.location.GlobalLocationManager
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.reminder.ReminderListActivity
import com.brinobex.elderly.general.reminder.ReminderManager
import com.brinobex.elderly.general.reminder.ReminderRepeat
import com.brinobex.elderly.multimodal.BailianToolCall
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Stateless singleton: nothing is kept between calls, and every piece of state lives in method
 * locals or the caller's IntentData.
 */
object ModelSchemeDispatcher {
    private const val PACKAGE_AMAP = "com.autonavi.minimap"
    private const val PACKAGE_DOUYIN = "com.ss.android.ugc.aweme"
    private const val PACKAGE_QQ_MUSIC = "com.tencent.qqmusic"
    private const val PACKAGE_WECHAT = "com.tencent.mm"
    private const val PACKAGE_DINGTALK = "com.alibaba.android.rimet"
    private const val PACKAGE_QQ = "com.tencent.mobileqq"
    private const val PACKAGE_MEITUAN = "com.sankuai.meituan"
    private const val PACKAGE_KUAISHOU = "com.smile.gifmaker"
    private const val PACKAGE_IQIYI = "com.qiyi.video"
    private const val PACKAGE_HONGGUO = "com.phoenix.read"
    /**
     * Intents that hand control to another app or screen. shouldWaitForReplyPlayback uses this
     * set, and analytics uses it as the catch-all "external_app" bucket; members matched earlier
     * in that classification keep their earlier type.
     */
    private val NAVIGATION_INTENTS = setOf(
        "navigation",
        "book_taxi",
        "short_video",
        "open_douyin",
        "launch_app",
        "play_music",
        "make_call",
        "send_message",
        "short_drama",
        "open_hongguo",
        "open_meituan",
        "video_entertainment",
        "activity_center",
        "treasure_box",
        "health_consultation",
        "push_notification",
        "open_amap",
        "open_iqiyi",
        "open_page"
    )

    /**
     * The default callback only checks whether a permission is already held and never prompts, so
     * callers that want a system dialog must pass their own. Actions run one after another in
     * resolver order, because each mapped call may suspend.
     */
    suspend fun dispatchIntent(
        context: Context,
        intentData: IntentData,
        requestPermission: suspend (AppPermission) -> Boolean = { permission ->
            PermissionUtils.hasPermission(context, permission)
        }
    ): ModelIntentResult {
        // 仍需追问时不执行任何本地动作。
        if (intentData.needAsk) return ModelIntentResult()

        // The sync is requested once, before any action runs, whenever the data carries a reminder
        // intent; handleServerReminder requests it again for each reminder action.
        if (intentData.hasReminderIntent()) {
            ReminderManager.requestSync(context)
        }
        // The lambda only writes a log line; resolve decides when to call it and which actions to
        // return.
        val results = ChatActionResolver.resolve(intentData) {
            logI("忽略缺少有效参数的提醒动作", "ModelSchemeDispatcher")
        }
            .map { dispatchTrackedIntent(context, it, requestPermission) }
        // Messages join in action order with a full-width semicolon, and the message is null when
        // no action produced one. The last non-null route wins, e.g. routes [health, none,
        // toolbox] give toolbox.
        return ModelIntentResult(
            message = results.mapNotNull { it.message }.takeIf { it.isNotEmpty() }?.joinToString("；"),
            route = results.lastOrNull { it.route != null }?.route
        )
    }

    /**
     * Same flow as dispatchIntent, except it works on a copied IntentData holding its own shallow
     * Slots copy rather than on the caller's instances.
     */
    suspend fun dispatchAiIntent(
        context: Context,
        intentData: IntentData,
        requestPermission: suspend (AppPermission) -> Boolean = { permission ->
            PermissionUtils.hasPermission(context, permission)
        }
    ): ModelIntentResult {
        return dispatchIntent(
            context = context,
            intentData = intentData.copy(slots = intentData.slots?.copy()),
            requestPermission = requestPermission
        )
    }

    /**
     * Classifies the intent for analytics before running it. The when is checked top to bottom, so
     * open_page, activity_center and the like are reported as "open_page" even though they are
     * also in NAVIGATION_INTENTS. Only the remaining members, such as short_video or play_music,
     * become "external_app".
     */
    private suspend fun dispatchTrackedIntent(
        context: Context,
        intentData: IntentData,
        requestPermission: suspend (AppPermission) -> Boolean
    ): ModelIntentResult {
        val normalizedIntent = normalizedIntent(intentData.intent)
        val intentType = when (normalizedIntent) {
            "navigation", "open_amap", "book_taxi" -> "navigation"
            "reminder" -> "reminder"
            "set_alarm" -> "reminder"
            "make_call", "send_message" -> "communication"
            "weather_query", "get_location" -> "location"
            "open_page", "activity_center", "treasure_box", "health_consultation", "push_notification" -> "open_page"
            in NAVIGATION_INTENTS -> "external_app"
            else -> "other"
        }
        // The dispatch event is sent before the action runs, so it is counted even when the action
        // later throws.
        UmengEvents.report(UmengEvents.Event.ChatIntentDispatch, "intent_type" to intentType)

        // 记录是否有权限被拒绝，用于结果上报。
        var permissionDenied = false
        // Any refusal among possibly several permission requests for this action sets the flag.
        // The flag is never reset, so a later grant does not clear it.
        val trackedRequestPermission: suspend (AppPermission) -> Boolean = { permission ->
            requestPermission(permission).also { granted ->
                if (!granted) permissionDenied = true
            }
        }

        // Cancellation is rethrown unreported so that a cancelled coroutine is not counted as a
        // failure. Any other exception is reported as "failed" and then rethrown to the caller.
        val result = try {
            dispatchResolvedIntent(context, intentData, trackedRequestPermission)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            UmengEvents.report(
                UmengEvents.Event.ChatIntentResult,
                "intent_type" to intentType,
                "result" to "failed"
            )
            throw error
        }

        // Order decides the label. For example, make_call refused contacts access returns a
        // message, giving "permission_denied". A successful make_call has no message, giving
        // "handed_off". A reminder whose notification prompt was refused has no message but the
        // flag is set, so it reaches "permission_denied" at the later branch.
        val resultType = when {
            result.route != null -> "route_ready"
            permissionDenied && result.message != null -> "permission_denied"
            intentType == "other" -> "unsupported"
            result.message != null -> "failed"
            intentType in setOf("navigation", "communication", "external_app") -> "handed_off"
            permissionDenied -> "permission_denied"
            else -> "handled"
        }
        UmengEvents.report(
            UmengEvents.Event.ChatIntentResult,
            "intent_type" to intentType,
            "result" to resultType
        )
        return result
    }

    /**
     * Routes the normalized intent name to its handler. Unknown names fall through to an empty
     * result, which neither shows a message nor navigates.
     */
    private suspend fun dispatchResolvedIntent(
        context: Context,
        intentData: IntentData,
        requestPermission: suspend (AppPermission) -> Boolean
    ): ModelIntentResult {
        val slots = intentData.slots
        return when (normalizedIntent(intentData.intent)) {
            "open_amap", "navigation" -> openAmap(
                context,
                MapArguments(
                    destination = slots?.destination,
                    routeType = amapRouteType(slots),
                    origin = slots?.origin
                )
            )
            "book_taxi" -> openAmap(
                context,
                MapArguments(
                    destination = slots?.destination,
                    routeType = 6
                )
            )
            "play_music" -> openMusic(context, slots)
            "launch_app" -> launchApp(
                context,
                LaunchAppArguments(name = slots?.app ?: slots?.name)
            )
            "open_douyin" -> openDouyin(
                context,
                DouyinArguments(
                    content = slots?.searchQuery
                        ?: slots?.keyword
                        ?: slots?.category
                        ?: slots?.content
                )
            )
            "make_call" -> dialPhone(context, slots?.number, slots?.contact, requestPermission)
            "send_message" -> sendMessage(context, slots, requestPermission)
            "reminder", "set_alarm" -> {
                // 新建或更新提醒前先申请通知权限，授权结果不影响后续同步。
                if (slots?.operation.orEmpty().trim().lowercase() in setOf("", "create", "update")) {
                    // A null or blank operation counts as create, so the prompt also runs when the
                    // model omits the operation. Any other operation skips it, and the returned
                    // grant is ignored.
                    requestPermission(AppPermission.ReminderNotifications)
                }
                handleServerReminder(context, slots)
            }
            "open_page" -> openPage(slots)
            "health_consultation" -> openHealthPage(slots)
            "gift_exchange" -> ModelIntentResult(message = "礼品页面暂未开放")
            "weather_query", "get_location" -> {
                // A weather query that names a city needs no permission and does nothing locally.
                // Otherwise the location refresh runs only when the permission is granted, and the
                // result is empty either way.
                val permission = locationPermissionForIntent(intentData.intent, slots?.city)
                    ?: return ModelIntentResult()
                if (requestPermission(permission)) {
                    GlobalLocationManager.refreshNow(context)
                }
                ModelIntentResult()
            }
            "discount_shopping" -> ModelIntentResult(message = "优惠购页面暂未开放")
            "activity_center" -> ModelIntentResult(route = "event_center_v2")
            "treasure_box" -> ModelIntentResult(route = "toolbox")
            "short_video" -> openShortVideo(context, slots)
            "video_entertainment", "open_iqiyi" -> openNamedPackage(context, PACKAGE_IQIYI, "爱奇艺")
            "short_drama", "open_hongguo" -> openNamedPackage(context, PACKAGE_HONGGUO, "红果短剧")
            "open_meituan" -> openNamedPackage(context, PACKAGE_MEITUAN, "美团")
            "push_notification" -> openMessagePage(slots)
            else -> {
                ModelIntentResult()
            }
        }
    }

    /**
     * Case-insensitive "null" text counts as no city. For example, weather_query with city "Null"
     * or "  " returns WeatherLocation, and with a real city name returns null. get_location always
     * asks for CurrentLocation, whatever the city.
     */
    internal fun locationPermissionForIntent(intent: String?, city: String?): AppPermission? {
        val normalizedIntent = normalizedIntent(intent)
        return when {
            normalizedIntent == "weather_query" -> {
                // 已给出城市时按指定地点查询，不申请位置权限。
                if (city.isNullOrBlank() || city.trim().equals("null", true)) {
                    AppPermission.WeatherLocation
                } else {
                    null
                }
            }
            normalizedIntent == "get_location" -> AppPermission.CurrentLocation
            else -> null
        }
    }

    /**
     * True only when no usable number was given and the contact is a name rather than digits. For
     * example, (null, "张三") is true, while (null, "(010) 1234") is false because the contact
     * already looks like a number.
     */
    internal fun needsContactLookup(number: String?, contact: String?): Boolean =
        number.isNullOrBlank() && !contact.isNullOrBlank() && !looksLikePhoneNumber(contact.trim())

    /**
     * Matches tool names case-insensitively. Arguments are parsed from the raw JSON, and a parse
     * failure gives null arguments; openAmap then treats the destination as blank and just opens
     * the map app.
     */
    @Deprecated("百炼工具调用已弃用，请使用 dispatchIntent")
    fun dispatch(context: Context, toolCall: BailianToolCall): ModelIntentResult {
        return when (toolCall.name.trim().uppercase()) {
            "OP_MAP" -> openAmap(context, toolCall.parseArguments())
            "SET_CLOCK" -> setClock(context, toolCall.parseArguments())
            "LAUNCH_APP" -> launchApp(context, toolCall.parseArguments())
            "OP_DOUYIN" -> openDouyin(context, toolCall.parseArguments())
            else -> ModelIntentResult()
        }
    }

    /**
     * Precedence: an explicit t in 0..3, then the English route keyword, then the Chinese mode
     * (driving 0, transit 1, walking 2, cycling 3). For example, t=5 with route "walking" gives 2.
     * An unknown or missing mode defaults to 1.
     */
    internal fun amapRouteType(slots: Slots?): Int {
        slots?.t?.takeIf { it in 0..3 }?.let { return it }
        when (slots?.route) {
            "driving" -> 0
            "transit" -> 1
            "walking" -> 2
            "riding" -> 3
            else -> null
        }?.let { return it }
        return when (slots?.mode) {
            "驾车" -> 0
            "步行" -> 2
            "骑行" -> 3
            "公交", "地铁" -> 1
            else -> 1
        }
    }

    /**
     * Health and messages delegate to their own helpers so that subIntent and filter from the same
     * slots are still applied. An unknown page yields a message, not a route.
     */
    internal fun openPage(slots: Slots?): ModelIntentResult {
        return when (slots?.page) {
            "health" -> openHealthPage(slots)
            "messages" -> openMessagePage(slots)
            "treasure_box" -> ModelIntentResult(route = "toolbox")
            "activities" -> ModelIntentResult(route = "event_center_v2")
            else -> ModelIntentResult(message = "暂不支持打开这个页面")
        }
    }

    /**
     * The filter must equal "unread" exactly; it is not trimmed or lowercased.
     */
    internal fun openMessagePage(slots: Slots?): ModelIntentResult {
        val route = if (slots?.filter == "unread") {
            "message_list?filter=unread"
        } else {
            "message_list"
        }
        return ModelIntentResult(route = route)
    }

    /**
     * String overload: needs only a completed task and a non-blank intent name, and does not look
     * at needAsk.
     */
    internal fun shouldExecuteCompletedIntent(intent: String?, taskCompleted: Boolean): Boolean =
        taskCompleted && normalizedIntent(intent).isNotBlank()

    /**
     * Data overload: also rejects needAsk, and accepts a completed task whose intent name is blank
     * as long as it carries actions.
     */
    internal fun shouldExecuteCompletedIntent(data: IntentData, taskCompleted: Boolean): Boolean =
        !data.needAsk && taskCompleted && (data.actions.isNotEmpty() || !data.intent.isNullOrBlank())

    /**
     * True when any resolved action is a hand-off intent.
     */
    internal fun shouldWaitForReplyPlayback(data: IntentData): Boolean =
        ChatActionResolver.resolve(data).any { shouldWaitForReplyPlayback(it.intent) }

    internal fun shouldWaitForReplyPlayback(intent: String?): Boolean {
        return normalizedIntent(intent) in NAVIGATION_INTENTS
    }

    /**
     * A subIntent of case-insensitive "null" is normalized to empty, so it falls through to the
     * plain health route.
     */
    internal fun openHealthPage(slots: Slots?): ModelIntentResult {
        return ModelIntentResult(
            route = when (normalizedSubIntent(slots?.subIntent)) {
                "upload_report" -> "health_report_upload"
                "expert_consult" -> "health?scrollToConsult=true"
                else -> "health"
            }
        )
    }

    /**
     * Checks in order: the "open" action launches the app; other non-blank actions except "play"
     * map to fixed control schemes, and an unknown one returns a message; otherwise a song name
     * triggers a search. With no song, only the app launcher opens.
     */
    private suspend fun openMusic(context: Context, slots: Slots?): ModelIntentResult {
        val action = slots?.action.orEmpty().trim()
        if (isOpenMusicAction(action)) {
            return openNamedPackage(context, PACKAGE_QQ_MUSIC, "QQ音乐")
        }
        if (action.isNotBlank() && action != "播放") {
            val uri = when (action) {
                "暂停" -> "qqmusic://qq.com/media/pauseSong?p=%7B%7D"
                "继续播放" -> "qqmusic://qq.com/media/resumeSong?p=%7B%7D"
                "上一首" -> "qqmusic://qq.com/media/prevSong?p=%7B%7D"
                "下一首" -> "qqmusic://qq.com/media/nextSong?p=%7B%7D"
                else -> return ModelIntentResult(message = "暂不支持该音乐控制动作：${action}")
            }
            return startActivity(
                context,
                Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
                "无法控制QQ音乐"
            )
        }

        val song = slots?.song.orEmpty().trim()
        if (song.isBlank()) {
            return openNamedPackage(context, PACKAGE_QQ_MUSIC, "QQ音乐")
        }
        // 点歌先通过后端搜索 songmid，再使用 QQ 音乐 qqmusic:// Scheme 直接播放。
        val musicResult = ElderlyChatApi.searchMusic(song, slots?.artist)
        // Both the found flag and a non-blank songmid are required, e.g. found=true with an empty
        // songmid still gives the not-found message.
        val songmid = musicResult.songmid
            ?.takeIf { musicResult.found && it.isNotBlank() }
            ?: return ModelIntentResult(message = "未找到歌曲「${song}」")
        // The songmid is inserted into the already percent-encoded p parameter as-is.
        return startActivity(
            context,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("qqmusic://qq.com/media/playSonglist?p=%7B%22action%22%3A%22play%22%2C%22song%22%3A%5B%7B%22songmid%22%3A%22${songmid}%22%7D%5D%7D")
            ),
            "未安装QQ音乐"
        )
    }

    /**
     * Exact match after trimming against the Chinese word for "open".
     */
    internal fun isOpenMusicAction(action: String?): Boolean = action?.trim() == "打开"

    /**
     * The contacts prompt happens only when a name lookup will actually run, and a refusal returns
     * before the lookup starts. The phone permission is requested last, just before ACTION_CALL,
     * which places the call directly instead of opening a dialer.
     */
    private suspend fun dialPhone(
        context: Context,
        number: String?,
        contact: String?,
        requestPermission: suspend (AppPermission) -> Boolean
    ): ModelIntentResult {
        val directNumber = number?.trim().orEmpty()
        val contactName = contact?.trim().orEmpty()
        if (needsContactLookup(number, contact) && !requestPermission(AppPermission.CallContacts)) {
            return ModelIntentResult(message = "未获得通讯录权限，无法按联系人拨号")
        }
        // Number sources in precedence order: the explicit number, a contact string that is itself
        // phone-like, then a device contact lookup by name.
        val phoneNumber = when {
            directNumber.isNotBlank() -> directNumber
            looksLikePhoneNumber(contactName) -> contactName
            contactName.isBlank() -> return ModelIntentResult(message = "未识别到联系人或电话号码")
            else -> when (val lookup = DeviceContactRepository.findUniquePhoneNumber(context, contactName)) {
                is ContactPhoneLookupResult.Found -> lookup.number
                ContactPhoneLookupResult.PermissionDenied -> return ModelIntentResult(message = "请先授予通讯录权限后再按联系人拨号")
                ContactPhoneLookupResult.NotFound -> return ModelIntentResult(message = "通讯录中未找到联系人：$contactName")
                ContactPhoneLookupResult.ReadFailed -> return ModelIntentResult(message = "读取通讯录失败，请稍后重试")
            }
        }
        if (!requestPermission(AppPermission.PhoneCall)) {
            return ModelIntentResult(message = "未获得电话权限，无法拨打电话")
        }
        // Uri.encode escapes the number for the tel: URI, e.g. "+86 10" becomes "%2B86%2010".
        return startActivity(
            context,
            Intent(Intent.ACTION_CALL, Uri.parse("tel:${Uri.encode(phoneNumber)}")),
            "无法拨打电话"
        )
    }

    /**
     * When the slot names one of the three chat apps, the app's launcher simply opens; content and
     * contact are not passed to it. Two names match as substrings, and the third only as the whole
     * name, case-insensitively.
     */
    private suspend fun sendMessage(
        context: Context,
        slots: Slots?,
        requestPermission: suspend (AppPermission) -> Boolean
    ): ModelIntentResult {
        val app = slots?.app.orEmpty().trim()
        when {
            app.contains("微信") -> return openNamedPackage(context, PACKAGE_WECHAT, "微信")
            app.contains("钉钉") -> return openNamedPackage(context, PACKAGE_DINGTALK, "钉钉")
            app.equals("QQ", ignoreCase = true) -> return openNamedPackage(context, PACKAGE_QQ, "QQ")
        }

        val directNumber = slots?.number.orEmpty().trim()
        val contactName = slots?.contact.orEmpty().trim()
        if (needsContactLookup(slots?.number, slots?.contact) && !requestPermission(AppPermission.MessageContacts)) {
            return ModelIntentResult(message = "未获得通讯录权限，无法按联系人发送短信")
        }
        val phoneNumber = when {
            // A non-blank number that isn't phone-like stops here, before any lookup; for example
            // "abc" gives the invalid-format message.
            directNumber.isNotBlank() && !looksLikePhoneNumber(directNumber) -> {
                return ModelIntentResult(message = "电话号码格式无效：$directNumber")
            }
            directNumber.isNotBlank() -> directNumber
            looksLikePhoneNumber(contactName) -> contactName
            contactName.isBlank() -> return ModelIntentResult(message = "未识别到联系人或电话号码")
            else -> when (val lookup = DeviceContactRepository.findUniquePhoneNumber(context, contactName)) {
                is ContactPhoneLookupResult.Found -> lookup.number
                ContactPhoneLookupResult.PermissionDenied -> return ModelIntentResult(message = "请先授予通讯录权限后再按联系人发送短信")
                ContactPhoneLookupResult.NotFound -> return ModelIntentResult(message = "通讯录中未找到联系人：$contactName")
                ContactPhoneLookupResult.ReadFailed -> return ModelIntentResult(message = "读取通讯录失败，请稍后重试")
            }
        }
        // SENDTO with an smsto: URI opens a composer with sms_body prefilled; it does not send the
        // message itself.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(phoneNumber)}"))
            .putExtra("sms_body", slots?.content.orEmpty())
        return startActivity(context, intent, "无法打开短信页面")
    }

    /**
     * A platform containing the other short-video app's name opens that app. Otherwise the search
     * term falls back through searchQuery, keyword, category and then content.
     */
    private fun openShortVideo(context: Context, slots: Slots?): ModelIntentResult {
        val platform = slots?.platform.orEmpty()
        if (platform.contains("快手")) {
            return openNamedPackage(context, PACKAGE_KUAISHOU, "快手")
        }
        return openDouyin(
            context,
            DouyinArguments(
                content = slots?.searchQuery
                    ?: slots?.keyword
                    ?: slots?.category
                    ?: slots?.content
            )
        )
    }

    /**
     * A null launch intent counts as not installed.
     */
    private fun openNamedPackage(
        context: Context,
        packageName: String,
        label: String
    ): ModelIntentResult {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: return ModelIntentResult(message = "未安装${label}应用")
        return startActivity(context, launchIntent, "无法打开${label}应用")
    }

    /**
     * Resolves an app by its visible label, not its package. The launch intent is fetched again
     * for the chosen package, and a null there is also reported as not installed.
     */
    private fun launchApp(context: Context, arguments: LaunchAppArguments?): ModelIntentResult {
        val requestedName = arguments?.name.orEmpty().trim()
        if (requestedName.isBlank()) {
            return ModelIntentResult(message = "未识别到要打开的应用")
        }
        val packageManager = context.packageManager
        val ownPackage = context.packageName
        val launchableApp = findLaunchableApp(packageManager, ownPackage, requestedName)
            ?: return ModelIntentResult(message = "未安装${requestedName}应用")
        val packageName = launchableApp.packageName
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: return ModelIntentResult(message = "未安装${requestedName}应用")
        return startActivity(context, launchIntent, "无法打开${requestedName}应用")
    }

    /**
     * Checks installation first, so a missing app gives the install message rather than a start
     * failure. setPackage pins the search URI to that one package.
     */
    private fun openDouyin(context: Context, arguments: DouyinArguments?): ModelIntentResult {
        val packageManager = context.packageManager
        if (!isInstalled(packageManager, PACKAGE_DOUYIN)) {
            return ModelIntentResult(message = "未安装抖音应用")
        }
        val content = arguments?.content.orEmpty().trim()
        if (content.isBlank()) {
            return openPackage(context, PACKAGE_DOUYIN, "抖音")
        }
        return startActivity(
            context,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("snssdk1128://search?keyword=${Uri.encode(content)}")
            ).setPackage(PACKAGE_DOUYIN),
            "无法打开抖音搜索"
        )
    }

    /**
     * For example, destination "X", no origin and routeType 0 build route/plan/?dname=<encoded
     * X>&dev=0&t=0 with no sname. The origin segment is added only when the origin is non-blank.
     */
    private fun openAmap(context: Context, arguments: MapArguments?): ModelIntentResult {
        val packageManager = context.packageManager
        if (!isInstalled(packageManager, PACKAGE_AMAP)) {
            return ModelIntentResult(message = "未安装高德地图应用")
        }
        val destination = arguments?.destination.orEmpty().trim()
        if (destination.isBlank()) {
            return openPackage(context, PACKAGE_AMAP, "高德地图")
        }
        val encodedDestination = Uri.encode(destination)
        val originName = arguments?.origin?.trim()?.takeIf { it.isNotEmpty() }
        val originSegment = originName?.let { "&sname=${Uri.encode(it)}" } ?: ""
        // 高德地图路线规划 Scheme，t 为路线类型。
        val routeType = arguments?.routeType ?: 1
        val uri =
            Uri.parse("amapuri://route/plan/?dname=$encodedDestination&dev=0&t=${routeType}$originSegment")
        return startActivity(
            context,
            Intent(Intent.ACTION_VIEW, uri).setPackage(PACKAGE_AMAP),
            "无法打开高德地图导航"
        )
    }

    private fun setClock(context: Context, arguments: ClockArguments?): ModelIntentResult {
        ReminderManager.requestSync(context)
        return ModelIntentResult()
    }

    /**
     * No reminder is created or changed here; this only requests a sync, and for the "list"
     * operation also opens the list screen. The operation is compared exactly, without trimming or
     * lowercasing.
     */
    private fun handleServerReminder(
        context: Context,
        slots: Slots?
    ): ModelIntentResult {
        ReminderManager.requestSync(context)
        return if (slots?.operation == "list") {
            startActivity(context, Intent(context, ReminderListActivity::class.java), "无法打开提醒列表")
        } else {
            ModelIntentResult()
        }
    }

    /**
     * Boolean false gives ONCE. Boolean true uses the repeatRule text, or DAILY if that text is
     * missing or unrecognized. A string value is parsed first, and if that fails, repeatRule is
     * tried. For example, (true, "每周一") gives MONDAY, and ("每3天", null) gives EVERY_N_DAYS with 3.
     * Anything else falls back to repeatRule, or ONCE.
     */
    internal fun parseRepeatSpec(
        value: JsonElement?,
        repeatRule: String?
    ): RepeatSpec {
        if (value != null && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isBoolean) {
                return if (!primitive.asBoolean) {
                    RepeatSpec(ReminderRepeat.ONCE)
                } else {
                    parseRepeatText(repeatRule) ?: RepeatSpec(ReminderRepeat.DAILY)
                }
            }
            if (primitive.isString) {
                parseRepeatText(primitive.asString)?.let { return it }
            }
        }
        return parseRepeatText(repeatRule) ?: RepeatSpec(ReminderRepeat.ONCE)
    }

    /**
     * The literal "null" counts as empty. An "every N days" pattern wins first: N of 1 or less,
     * such as "每1天", gives DAILY. The remaining checks run in order, so specific weekdays come
     * before the generic weekly words; for example "每周三" gives WEDNESDAY, not WEEKLY.
     */
    private fun parseRepeatText(value: String?): RepeatSpec? {
        val repeat = value.orEmpty().trim()
        if (repeat.isBlank() || repeat == "null") return null
        val interval = Regex("每\\s*(\\d+)\\s*天").find(repeat)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
        if (interval != null) {
            return if (interval <= 1) {
                RepeatSpec(ReminderRepeat.DAILY)
            } else {
                RepeatSpec(ReminderRepeat.EVERY_N_DAYS, interval)
            }
        }
        return when {
            repeat.equals("daily", ignoreCase = true) -> RepeatSpec(ReminderRepeat.DAILY)
            repeat.equals("weekly", ignoreCase = true) -> RepeatSpec(ReminderRepeat.WEEKLY)
            repeat == "false" ||
                repeat.contains("不重复") ||
                repeat.contains("单次") ||
                (repeat.contains("一次") && !repeat.contains("每")) -> RepeatSpec(ReminderRepeat.ONCE)
            repeat.contains("工作日") -> RepeatSpec(ReminderRepeat.WORKDAY)
            (repeat.contains("周一") || repeat.contains("星期一")) &&
                !repeat.contains("周一次") && !repeat.contains("期一次") -> RepeatSpec(ReminderRepeat.MONDAY)
            repeat.contains("周二") || repeat.contains("星期二") -> RepeatSpec(ReminderRepeat.TUESDAY)
            repeat.contains("周三") || repeat.contains("星期三") -> RepeatSpec(ReminderRepeat.WEDNESDAY)
            repeat.contains("周四") || repeat.contains("星期四") -> RepeatSpec(ReminderRepeat.THURSDAY)
            repeat.contains("周五") || repeat.contains("星期五") -> RepeatSpec(ReminderRepeat.FRIDAY)
            repeat.contains("周六") || repeat.contains("星期六") -> RepeatSpec(ReminderRepeat.SATURDAY)
            repeat.contains("周日") || repeat.contains("星期日") || repeat.contains("星期天") -> RepeatSpec(ReminderRepeat.SUNDAY)
            repeat.contains("每周") || repeat.contains("每星期") -> RepeatSpec(ReminderRepeat.WEEKLY)
            repeat == "true" || repeat.contains("每天") -> RepeatSpec(ReminderRepeat.DAILY)
            else -> null
        }
    }

    /**
     * Returns null when the parser can't produce a time. Otherwise it starts from the parsed time
     * in the default time zone and steps forward until the time is strictly after now and fits the
     * rule.
     */
    internal fun calculateFirstTrigger(
        date: String?,
        time: String?,
        repeatSpec: RepeatSpec,
        remindAt: String? = null,
        now: Long = System.currentTimeMillis()
    ): Long? {
        val normalizedTime = time.orEmpty().trim()
        val firstTrigger = ReminderTimeParser.parse(
            hhmm = normalizedTime,
            dateYmd = date,
            fallbackDateTimeIso = remindAt,
            nowEpochMs = now
        ) ?: return null
        val calendar = Calendar.getInstance().apply {
            timeInMillis = firstTrigger
        }
        // 按重复类型向后推进，直到找到晚于当前时间且符合重复规则的触发时间。
        while (calendar.timeInMillis <= now || !matches(calendar, repeatSpec.repeat)) {
            when (repeatSpec.repeat) {
                ReminderRepeat.ONCE, ReminderRepeat.DAILY, ReminderRepeat.WORKDAY ->
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                ReminderRepeat.EVERY_N_DAYS -> calendar.add(
                    Calendar.DAY_OF_YEAR,
                    repeatSpec.intervalDays.coerceAtLeast(1)
                )
                ReminderRepeat.WEEKLY -> calendar.add(Calendar.WEEK_OF_YEAR, 1)
                else -> calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return calendar.timeInMillis
    }

    /**
     * Weekday rules compare against Calendar.DAY_OF_WEEK, so ReminderRepeat.weekday must use
     * Calendar's numbering for a match to happen and the loop above to end. Non-weekday rules
     * other than WORKDAY always match.
     */
    private fun matches(cal: Calendar, repeat: ReminderRepeat): Boolean = when {
        repeat.weekday != null -> cal.get(Calendar.DAY_OF_WEEK) == repeat.weekday
        repeat == ReminderRepeat.WORKDAY -> !isWeekend(cal)
        else -> true
    }

    private fun formatClockTime(triggerAt: Long): String {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        return format.format(triggerAt)
    }

    /**
     * Skips this app and any package without a launcher entry. An exact, case-insensitive label
     * match is preferred; otherwise the first substring match in either direction is used. For
     * example, a request of "open Maps" matches the label "Maps", and "maps" matches "Maps Pro".
     */
    private fun findLaunchableApp(
        packageManager: android.content.pm.PackageManager,
        ownPackage: String,
        requestedName: String
    ): LaunchableApp? {
        val installedApplications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledApplications(0)
        }
        val apps = installedApplications.asSequence()
            .filter { info -> info.packageName != ownPackage }
            .filter { info -> packageManager.getLaunchIntentForPackage(info.packageName) != null }
            .map { info -> LaunchableApp(info.packageName, packageManager.getApplicationLabel(info).toString()) }
            .toList()
        return apps.firstOrNull { app -> app.label.equals(requestedName, ignoreCase = true) }
            ?: apps.firstOrNull { app -> app.label.contains(requestedName, ignoreCase = true) || requestedName.contains(app.label, ignoreCase = true) }
    }

    /**
     * Called after isInstalled has passed. A package with no launcher activity still gets the
     * not-installed message.
     */
    private fun openPackage(context: Context, packageName: String, label: String): ModelIntentResult {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: return ModelIntentResult(message = "未安装${label}应用")
        return startActivity(context, launchIntent, "无法打开${label}应用")
    }

    /**
     * NEW_TASK is needed because the context may not be an Activity, and starting an activity from
     * a non-Activity context requires it. The caller's intent is mutated. Only these two
     * exceptions become a message; anything else propagates to dispatchTrackedIntent, which
     * reports it as failed.
     */
    private fun startActivity(
        context: Context,
        intent: Intent,
        failureMessage: String
    ): ModelIntentResult {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            ModelIntentResult()
        } catch (_: ActivityNotFoundException) {
            ModelIntentResult(message = failureMessage)
        } catch (_: SecurityException) {
            ModelIntentResult(message = failureMessage)
        }
    }

    /**
     * getApplicationInfo throws when the package is absent, and runCatching turns that into false.
     * From API 33 the flags-object overload is used.
     */
    private fun isInstalled(packageManager: android.content.pm.PackageManager, packageName: String): Boolean =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getApplicationInfo(packageName, 0)
            }
        }.isSuccess

    /**
     * Reified, so the target class is known at runtime. Any parse exception yields null instead of
     * propagating.
     */
    private inline fun <reified T> BailianToolCall.parseArguments(): T? =
        runCatching { GsonUtils.fromJson(rawArguments, T::class.java) }.getOrNull()

    private fun isWeekend(cal: Calendar): Boolean =
        cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
            cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY

    /**
     * Null becomes the empty string, which matches no handler.
     */
    private fun normalizedIntent(value: String?): String = value.orEmpty().trim().lowercase()

    /**
     * Also maps the literal text "null" to empty.
     */
    private fun normalizedSubIntent(value: String?): String =
        value.orEmpty().trim().lowercase().takeUnless { it == "null" }.orEmpty()

    /**
     * Needs at least one digit and only digits, plus, minus, parentheses or spaces. For example,
     * "+86 (10) 1234" is true, while "Mom 2" and "---" are false.
     */
    private fun looksLikePhoneNumber(value: String) =
        value.any(Char::isDigit) && value.all { it.isDigit() || it in "+-() " }

    /**
     * intentDays matters only for EVERY_N_DAYS; the display text clamps it to at least 1, e.g. 0
     * shows as every 1 day.
     */
    data class RepeatSpec(
        val repeat: ReminderRepeat,
        val intervalDays: Int = 1
    ) {
        fun displayText(): String = when (repeat) {
            ReminderRepeat.EVERY_N_DAYS -> "每${intervalDays.coerceAtLeast(1)}天"
            else -> repeat.displayText
        }
    }

    /**
     * The routeType default of 1 matches the fallback openAmap uses when no arguments are given.
     */
    private data class MapArguments(
        val destination: String? = null,
        val routeType: Int = 1,
        val origin: String? = null
    )

    private data class ClockArguments(
        val time: String? = null,
        val date: String? = null,
        val content: String? = null,
        val repeat: String? = null
    )

    private data class LaunchAppArguments(
        val name: String? = null
    )

    private data class DouyinArguments(
        val content: String? = null
    )

    /**
     * Pairs a launchable package with its user-visible label, which findLaunchableApp matches
     * against the requested name.
     */
    private data class LaunchableApp(
        val packageName: String,
        val label: String
    )
}
