/*
 * Relays a push-notification tap to screen logic that may not be ready yet. The tap is parsed into
 * a reminder, family-generate or message target and reported once per short window. It is then
 * persisted to MMKV so it survives until the UI reads it. handleNotificationOpened and
 * captureLaunchIntent both feed onNotificationClicked, which writes the pending keys and pings
 * events. A collector then calls consumePendingTarget, which reads and deletes every key in one
 * synchronized step and drops a repeat of the same target within DUPLICATE_WINDOW_MS. The dedupe
 * fields are process-wide state guarded by the object's monitor.
 */
package com.brinobex.elderly.general.push

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import cn.velravel.common.util.MMKVUtils
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.reminder.ReminderManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 推送点击接力站。
 *
 * 推送 SDK 回调时页面可能尚未就绪，所以：
 *  - 通过 [events] SharedFlow 通知收集方；
 *  - 同步写入 MMKV，由 [consumePendingTarget] 读取后消费。
 *
 * 同一目标短时间内的重复上报/重复消费会被去重过滤。
 */
object PushClickBridge {

    /**
     * An extraBufferCapacity of 1 lets tryEmit succeed without a suspended collector; the event
     * carries no data because the target itself is read back from MMKV.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** 推送点击事件。 */
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    /**
     * Key and elapsed-realtime stamp of the last analytics report, used only by reportOpen to drop
     * repeated SDK callbacks.
     */
    private var lastReportedKey: String? = null
    private var lastReportedAt = 0L

    /**
     * Key and wall-clock stamp of the last target handed out, compared only in
     * consumePendingTarget.
     */
    private var lastConsumedKey: String? = null
    private var lastConsumedAt = 0L

    /** 上报推送打开的目标状态，同一目标短时间去重过滤重复回调。 */
    @Synchronized
    private fun reportOpen(messageId: String?, reminderId: Long?) {
        // A reminder id wins over a message id, and with neither the report falls back to the
        // message list.
        val target = when {
            reminderId != null -> PushPageReminder
            messageId != null -> PushPageMessageDetail
            else -> PushPageMessageList
        }
        // A null reminderId is rendered as the text null, so message id abc gives
        // message_detail|abc|null and reminder 42 gives reminder||42.
        val key = "$target|${messageId ?: ""}|$reminderId"
        val now = SystemClock.elapsedRealtime()
        // The stamp is not refreshed on a drop: a key reported at 10000 ms is dropped at 11200 ms
        // (1200 ≤ 1500) but reported again at 12000 ms (2000 > 1500).
        if (key == lastReportedKey && now - lastReportedAt <= DUPLICATE_WINDOW_MS) return
        lastReportedKey = key
        lastReportedAt = now
        UmengEvents.report(UmengEvents.Event.PushOpen, "target" to target)
    }

    /**
     * 处理通知点击：上报打开、记录跳转目标并拉起 App；
     * 已同意隐私、已登录且提醒仍有效时直接打开提醒。
     */
    fun handleNotificationOpened(context: Context, extrasJson: String?) {
        // A null result means nothing recognizable was found, so only the open is reported and no
        // pending target is written.
        when (val click = resolvePushClick(extrasJson)) {
            is PushClick.Reminder -> {
                reportOpen(messageId = null, reminderId = click.reminderId)
                // Only when all three checks pass does the reminder open directly, and the early
                // return also skips bringAppToFront; otherwise the reminder is parked for
                // consumePendingTarget.
                if (
                    PrivacyConsentManager.hasConsent(context) &&
                    AppConfig.isLogin &&
                    ReminderManager.isReminderOpen(click.reminderId)
                ) {
                    ReminderManager.openFromNotification(context, click.reminderId)
                    return
                } else {
                    onNotificationClicked(
                        page = PushPageReminder,
                        reminderId = click.reminderId
                    )
                }
            }
            is PushClick.FamilyGenerate -> {
                // The family-generate click carries no message id of its own, so the report
                // re-reads message_id from the raw extras.
                reportOpen(messageId = parsePushMessageId(extrasJson), reminderId = null)
                onNotificationClicked(
                    page = PushPageAiFamilyGenerate,
                    familyGenerate = click.result
                )
            }
            is PushClick.Message -> {
                reportOpen(messageId = click.messageId, reminderId = null)
                onNotificationClicked(messageId = click.messageId)
            }
            null -> {
                reportOpen(messageId = null, reminderId = null)
            }
        }
        // Reached in every case except the direct reminder open, including unrecognized extras.
        bringAppToFront(context)
    }

    /**
     * 从启动 intent 中取出推送 extras 并记录跳转目标；
     * 取出后立即移除，避免重复处理。
     */
    fun captureLaunchIntent(intent: Intent) {
        // An absent extra, or any exception while reading it, ends processing with nothing
        // recorded.
        val raw = runCatching { intent.getStringExtra("cn.jpush.android.EXTRA") }.getOrNull() ?: return
        // Removing the extra stops a later capture of the same intent from recording the target
        // again.
        intent.removeExtra("cn.jpush.android.EXTRA")
        // Unlike handleNotificationOpened, a reminder is always parked rather than opened, and the
        // app is not brought forward here.
        when (val click = resolvePushClick(raw)) {
            is PushClick.Reminder -> {
                reportOpen(messageId = null, reminderId = click.reminderId)
                onNotificationClicked(page = PushPageReminder, reminderId = click.reminderId)
            }
            is PushClick.FamilyGenerate -> {
                reportOpen(messageId = parsePushMessageId(raw), reminderId = null)
                onNotificationClicked(
                    page = PushPageAiFamilyGenerate,
                    familyGenerate = click.result
                )
            }
            is PushClick.Message -> {
                reportOpen(messageId = click.messageId, reminderId = null)
                onNotificationClicked(messageId = click.messageId)
            }
            null -> reportOpen(messageId = null, reminderId = null)
        }
    }

    /** 记录待消费的跳转目标并发出事件。 */
    @Synchronized
    fun onNotificationClicked(
        page: String? = null,
        messageId: String? = null,
        reminderId: Long? = null,
        familyGenerate: PushFamilyGenerateResult? = null
    ) {
        // A blank or null page falls back to the message's detail (as reportOpen reports it), or to
        // the message list when there is no message id either.
        val targetMessageId = messageId?.trim().takeUnless { it.isNullOrBlank() }
        val targetPage = page?.trim().takeUnless { it.isNullOrBlank() }
            ?: if (targetMessageId != null) PushPageMessageDetail else PushPageMessageList
        // Every key is either written or removed, so values left from an earlier tap never mix
        // into this target.
        MMKVUtils.put(KEY_PENDING_PAGE, targetPage)
        if (reminderId == null) {
            MMKVUtils.removeKey(KEY_PENDING_REMINDER_ID)
        } else {
            MMKVUtils.put(KEY_PENDING_REMINDER_ID, reminderId.toString())
        }
        if (targetMessageId == null) MMKVUtils.removeKey(KEY_PENDING_MESSAGE_ID)
        else MMKVUtils.put(KEY_PENDING_MESSAGE_ID, targetMessageId)
        if (familyGenerate == null) {
            MMKVUtils.removeKey(KEY_PENDING_FAMILY_STATUS)
            MMKVUtils.removeKey(KEY_PENDING_FAMILY_FAIL_REASON)
        } else {
            MMKVUtils.put(KEY_PENDING_FAMILY_STATUS, familyGenerate.status)
            if (familyGenerate.failReason == null) MMKVUtils.removeKey(KEY_PENDING_FAMILY_FAIL_REASON)
            else MMKVUtils.put(KEY_PENDING_FAMILY_FAIL_REASON, familyGenerate.failReason)
        }
        /** 纯诊断打点。 */
        logI("family_status=${familyGenerate?.status ?: 0}", TAG)
        /** 通知收集方有新的待跳转目标。 */
        _events.tryEmit(Unit)
    }

    /** 取出并清除待跳转目标；短时间内重复的目标返回 null。 */
    @Synchronized
    fun consumePendingTarget(): PushClickTarget? {
        // No stored page means no pending target, and the other keys are left untouched in that
        // case.
        val target = MMKVUtils.getString(KEY_PENDING_PAGE).trim().takeIf { it.isNotBlank() }
            ?: return null
        val messageId = MMKVUtils.getString(KEY_PENDING_MESSAGE_ID).trim().takeIf { it.isNotBlank() }
        // Only positive ids survive, so a stored 0 or non-numeric text becomes null.
        val reminderId = MMKVUtils.getString(KEY_PENDING_REMINDER_ID).toLongOrNull()?.takeIf { it > 0 }
        // Status 0 reads as absent, so a family result is rebuilt only for positive statuses.
        val familyGenerateStatus = MMKVUtils.getInt(KEY_PENDING_FAMILY_STATUS).takeIf { it > 0 }
        val familyGenerateFailReason = MMKVUtils.getString(KEY_PENDING_FAMILY_FAIL_REASON)
            .trim().takeIf { it.isNotBlank() }
        // All keys are cleared before the dedupe check, so a duplicate is discarded rather than
        // left for a later call.
        MMKVUtils.removeKey(KEY_PENDING_PAGE)
        MMKVUtils.removeKey(KEY_PENDING_MESSAGE_ID)
        MMKVUtils.removeKey(KEY_PENDING_REMINDER_ID)
        MMKVUtils.removeKey(KEY_PENDING_FAMILY_STATUS)
        MMKVUtils.removeKey(KEY_PENDING_FAMILY_FAIL_REASON)
        // Example: reminder 42 with no message or family data gives reminder||42|0|.
        val key = buildString {
            append(target)
            append('|')
            append(messageId.orEmpty())
            append('|')
            append(reminderId)
            append('|')
            append(familyGenerateStatus ?: 0)
            append('|')
            append(familyGenerateFailReason.orEmpty())
        }
        // This window uses wall-clock time, while reportOpen measures with elapsedRealtime.
        val now = System.currentTimeMillis()
        if (key == lastConsumedKey && now - lastConsumedAt <= DUPLICATE_WINDOW_MS) {
            logI("推送点击重复登记，忽略：$key", TAG)
            return null
        }
        lastConsumedKey = key
        lastConsumedAt = now
        return PushClickTarget(
            page = target,
            messageId = messageId,
            reminderId = reminderId,
            familyGenerate = familyGenerateStatus?.let {
                PushFamilyGenerateResult(it, familyGenerateFailReason)
            }
        )
    }

    /** 用 launch intent 把 App 拉起到前台。 */
    fun bringAppToFront(context: Context) {
        // The application context has no activity task of its own, which is why
        // FLAG_ACTIVITY_NEW_TASK is added below.
        val appContext = context.applicationContext
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        if (launchIntent == null) {
            logE("点击通知拉起 App 失败：未找到启动入口", TAG)
            return
        }
        // SINGLE_TOP reuses the launcher activity if it is already on top instead of stacking
        // another copy.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // A failed start is only logged, and any pending target stays in MMKV either way.
        runCatching { appContext.startActivity(launchIntent) }
            .onSuccess { logI("点击通知已拉起 App", TAG) }
            .onFailure { logE("点击通知拉起 App 失败：${it.message}", TAG) }
    }
}
