/*
 * Reports analytics events through MobclickAgent, but only once UmengInitializer has finished and
 * privacy consent is present; otherwise calls are silently dropped. Every public entry point goes
 * through the same gate: check the initialized flag, get the application from Utils.getApp(),
 * check consent, then dispatch. Any exception is logged rather than thrown. send picks a plain
 * event or one carrying a property map. reportValue and paymentSuccess repeat the gate inline
 * because they need a numeric value or a per-order dedupe, and the dedupe is kept in
 * SharedPreferences, so it survives process restarts.
 */
package com.brinobex.elderly.general.app

import android.content.Context
import cn.velravel.common.kt.logE
import com.blankj.utilcode.util.Utils
import com.umeng.analytics.MobclickAgent

/** 友盟业务事件集中定义。 */
object UmengEvents {

    /**
     * The id string, not the constant name, is the key sent to the SDK, so changing an id changes
     * which event the reports land under.
     */
    enum class Event(val id: String) {
        ChatRecordStart("chat_record_start"),
        ChatStreamRequest("chat_stream_request"),
        ChatFirstReply("chat_first_reply"),
        ChatReplyComplete("chat_reply_complete"),
        ChatFailed("chat_failed"),

        ShopPaymentStart("shop_payment_start"),
        ShopOrderCreated("shop_order_created"),
        ShopPaymentLaunched("shop_payment_launched"),
        ShopPaymentSuccess("shop_payment_success"),
        ShopPaymentUnfinished("shop_payment_unfinished"),

        LoginSubmit("login_submit"),
        LoginSuccess("login_success"),

        HomeEnter("home_enter"),
        HomeRoleDwell("home_role_dwell"),
        AiFamilyGuideEnter("ai_family_guide_enter"),
        AiFamilyCreateStart("ai_family_create_start"),
        AiFamilyGenerationSubmitted("ai_family_generation_submitted"),
        AiFamilyGenerationQueued("ai_family_generation_queued"),
        AiFamilyAvatarReady("ai_family_avatar_ready"),
        ChatRecordAttempt("chat_record_attempt"),
        ChatAsrSuccess("chat_asr_success"),
        ChatRecordCancel("chat_record_cancel"),
        ChatTtsStart("chat_tts_start"),
        ChatTtsResult("chat_tts_result"),
        HomeFeatureClick("home_feature_click"),
        ShopProductView("shop_product_view"),
        ShopCheckoutEnter("shop_checkout_enter"),
        ShopServiceOpenClick("shop_service_open_click"),
        ShopServiceLaunchResult("shop_service_launch_result"),
        ShopRefundEntryClick("shop_refund_entry_click"),
        ShopRefundEligibilityResult("shop_refund_eligibility_result"),
        ShopRefundSubmit("shop_refund_submit"),
        ShopRefundAcceptResult("shop_refund_accept_result"),
        ActivityRegisterSubmit("activity_register_submit"),
        ActivityRegisterResult("activity_register_result"),
        MatchCheckinResult("match_checkin_result"),
        ChatIntentDispatch("chat_intent_dispatch"),
        ChatIntentResult("chat_intent_result"),
        PushOpen("push_open"),
        PushTargetArrive("push_target_arrive"),
        ReminderAlertShown("reminder_alert_shown"),
        ReminderConfirm("reminder_confirm")
    }

    /**
     * Duplicate keys collapse in toMap with the last pair winning, e.g. report(e, "a" to 1, "a" to
     * 2) sends {a=2}. With no pairs the map is empty and send falls back to a plain event.
     */
    fun report(event: Event, vararg properties: Pair<String, Any>) {
        withReadySdk { context -> send(context, event, properties.toMap()) }
    }

    /**
     * Repeats the withReadySdk gate inline because onEventValue takes string-only properties plus
     * the numeric value.
     */
    fun reportValue(event: Event, value: Int, properties: Map<String, String>) {
        if (!UmengInitializer.isInitialized()) return
        runCatching {
            val context = Utils.getApp()
            if (PrivacyConsentManager.hasConsent(context)) {
                MobclickAgent.onEventValue(context, event.id, properties, value)
            }
        }.onFailure { "友盟事件上报失败".logE("友盟") }
    }

    fun chatFailed(stage: String, reason: String) {
        // Both properties are always present, so the map is never empty and onEventObject is
        // always used.
        report(Event.ChatFailed, "fail_stage" to stage, "fail_reason" to reason)
    }

    /** 同一订单只计首次支付成功。 */
    @Synchronized
    fun paymentSuccess(orderId: Long, source: String?) {
        // @Synchronized makes check, send and mark one atomic step in this process, so two
        // concurrent calls for the same order cannot both pass the check.
        if (!UmengInitializer.isInitialized()) return
        runCatching {
            val context = Utils.getApp()
            // Because runCatching is inline, this return exits paymentSuccess itself. Without
            // consent the order is left unmarked, so a later call can still report it.
            if (!PrivacyConsentManager.hasConsent(context)) return
            // Keys are order IDs as decimal strings, e.g. 1024 becomes "1024", and the value is
            // true once that order has been reported.
            val preferences = context.getSharedPreferences("umeng_reported_payments", Context.MODE_PRIVATE)
            val orderKey = orderId.toString()
            if (preferences.getBoolean(orderKey, false)) {
                return
            }
            send(
                context,
                Event.ShopPaymentSuccess,
                source?.let { mapOf("source" to it) }.orEmpty()
            )
            // The mark is written only after send, so a throwing send leaves the order unmarked
            // and retryable. apply writes to disk asynchronously, but later calls already see the
            // mark in memory.
            preferences.edit().putBoolean(orderKey, true).apply()
        }.onFailure { "友盟事件上报失败".logE("友盟") }
    }

    private fun send(context: Context, event: Event, properties: Map<String, Any>) {
        // An empty map goes through onEvent. This happens for report with no pairs, or for
        // paymentSuccess with a null source.
        if (properties.isEmpty()) {
            MobclickAgent.onEvent(context, event.id)
        } else {
            MobclickAgent.onEventObject(context, event.id, properties)
        }
    }

    /**
     * Failures from Utils.getApp, the consent check and the action are all caught here, so callers
     * never see an exception.
     */
    private fun withReadySdk(action: (Context) -> Unit) {
        if (!UmengInitializer.isInitialized()) return
        runCatching {
            val context = Utils.getApp()
            if (PrivacyConsentManager.hasConsent(context)) {
                action(context)
            }
        }.onFailure { "友盟事件上报失败".logE("友盟") }
    }
}
