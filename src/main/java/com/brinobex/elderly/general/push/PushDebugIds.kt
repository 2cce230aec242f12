/*
 * Collects JPush and phone-vendor push ids for debugging from two separate sources. readLocal
 * polls the SDKs on demand. It returns an empty snapshot unless shouldInitializeJPush passes and
 * privacy consent exists. onRegistered and onCommandResult push callback values into a state flow
 * exposed as updates. Every id passes through normalizeJPushRegistrationId, and a null result from
 * it is dropped.
 */
package com.brinobex.elderly.general.push

import android.content.Context

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.cache.Key
import cn.jpush.android.cache.Sp
import cn.velravel.common.kt.logI

import com.xiaomi.mipush.sdk.MiPushClient
import com.brinobex.elderly.general.app.PrivacyConsentManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update


object PushDebugIds {
    /**
     * Only the callback methods write this flow; readLocal never reads or updates it.
     */
    private val callbackIds = MutableStateFlow(PushIdsSnapshot())
    val updates = callbackIds.asStateFlow()

    fun readLocal(context: Context): PushIdsSnapshot = if (shouldInitializeJPush("YOUR_JPUSH_APP_KEY") && PrivacyConsentManager.hasConsent(context)) {
        PushIdsSnapshot(
            registrationId = JPushInterface.getRegistrationID(context).normalizeJPushRegistrationId(),
            vendorIds = readVendorIds(context)
        )
    } else {
        PushIdsSnapshot()
    }

    fun logStartupVendorIds(context: Context) {
        // Vendor SDKs are queried only after privacy consent, so nothing is read or logged before
        // it.
        if (!PrivacyConsentManager.hasConsent(context)) return
        val vendorIds = readVendorIds(context)
        if (vendorIds.isEmpty()) {
            "启动时暂未读取到厂商推送 ID".logI(TAG)
            return
        }
        vendorIds.forEach { (channel, id) ->
            "启动读取厂商推送 ID：${channel.idLabel}=$id".logI(TAG)
        }
    }

    /**
     * Channels whose id comes back null are left out, so an empty map means no vendor id was
     * found.
     */
    private fun readVendorIds(context: Context): Map<VendorPushChannel, String> = VendorPushChannel.entries.mapNotNull { channel ->
        readVendorId(context, channel)?.let { channel to it }
    }.toMap()

    /**
     * XIAOMI asks MiPushClient first. If that normalizes to null, or for any other channel, it
     * falls back to the id JPush cached under the channel's platform number; for example, HUAWEI
     * reads ThirdPush_RegID(2).
     */
    private fun readVendorId(context: Context, channel: VendorPushChannel): String? = when (channel) {
        VendorPushChannel.XIAOMI -> MiPushClient.getRegId(context).normalizeJPushRegistrationId()
        else -> null
    } ?: Sp.get(context, Key.ThirdPush_RegID(channel.platform.toByte())).normalizeJPushRegistrationId()

    fun onRegistered(registrationId: String) {
        // An id that normalizes to null leaves the previously stored registration id in place.
        registrationId.normalizeJPushRegistrationId()?.let { id ->
            callbackIds.update { current -> current.copy(registrationId = id) }
        }
    }

    fun onCommandResult(message: CmdMessage) {
        // Command 10000 delivers a vendor push token in its extras.
        if (message.cmd != 10000 || message.errorCode != 0) return
        val extra = message.extra ?: return
        // A platform number with no matching entry, such as 6, ends handling without any update.
        val channel = VendorPushChannel.entries.firstOrNull { it.platform == extra.getInt("platform") } ?: return
        // The "token" extra wins, and "ttoken" is tried only when "token" normalizes to null.
        val token = extra.getString("token").normalizeJPushRegistrationId() ?: extra.getString("ttoken").normalizeJPushRegistrationId() ?: return
        // Adding the pair replaces any earlier token for the same channel and keeps the other
        // channels' tokens.
        callbackIds.update { current ->
            current.copy(vendorIds = current.vendorIds + (channel to token))
        }
    }
}
