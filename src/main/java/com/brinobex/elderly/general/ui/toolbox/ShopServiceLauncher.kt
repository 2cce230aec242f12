/*
 * Opens a service the user bought, either as a web page through the caller's onOpenWeb callback or
 * as a WeChat mini program, and shows a short toast whenever it cannot. Both open overloads turn
 * their input into a title and a ShopValueAddedData, then hand off to openDestination, which picks
 * the route by jumpType. When source is non-null, every outcome is also reported as a
 * ShopServiceLaunchResult event with destination and result values. A null source skips the
 * reporting but not the toasts.
 */
package com.brinobex.elderly.general.ui.toolbox

import android.content.Context
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ShopOpenedServiceData
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.api.ShopValueAddedData
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.share.WeChatMiniProgramResult
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.ui.common.isWebUrl

internal object ShopServiceLauncher {
    fun open(
        context: Context,
        order: ShopOrderData,
        onOpenWeb: (title: String, url: String) -> Unit,
        source: String? = null
    ) {
        // Only PAID orders may launch; preview, failed, cancelled and refund statuses stop here
        // with a toast and are reported as destination unknown.
        if (order.status != ShopOrderStatus.PAID) {
            source?.let {
                UmengEvents.report(
                    UmengEvents.Event.ShopServiceLaunchResult,
                    "source" to it,
                    "destination" to "unknown",
                    "result" to "unpaid"
                )
            }
            ToastUtils.showShort("请先完成支付")
            return
        }
        // serviceDestination fills a missing mini program type from the order itself, so the
        // order-level value serves as a fallback.
        openDestination(context, order.productName.orEmpty(), order.serviceDestination(), onOpenWeb, source)
    }

    fun open(
        context: Context,
        service: ShopOpenedServiceData,
        onOpenWeb: (title: String, url: String) -> Unit,
        source: String? = null
    ) {
        // Opened services get no status check. The title falls back to name when productName is
        // null or blank, and the flat fields are repacked so both overloads share one routing
        // path.
        openDestination(
            context = context,
            title = service.productName.orEmpty().ifBlank { service.name.orEmpty() },
            service = ShopValueAddedData(
                jumpType = service.jumpType,
                h5Url = service.h5Url,
                miniProgramId = service.miniProgramId,
                path = service.path,
                miniProgramType = service.miniProgramType
            ),
            onOpenWeb = onOpenWeb,
            source = source
        )
    }

    private fun openDestination(
        context: Context,
        title: String,
        service: ShopValueAddedData?,
        onOpenWeb: (title: String, url: String) -> Unit,
        source: String?
    ) {
        // A null service, or any jumpType other than h5 and mini_program, lands in the else
        // branch.
        when (service?.jumpType) {
            "h5" -> {
                val url = service.h5Url.orEmpty()
                // onOpenWeb runs before the launched event is reported; a URL rejected by isWebUrl
                // is reported as invalid_config instead.
                if (isWebUrl(url)) {
                    onOpenWeb(title, url)
                    source?.let {
                        UmengEvents.report(
                            UmengEvents.Event.ShopServiceLaunchResult, "source" to it,
                            "destination" to "web", "result" to "launched"
                        )
                    }
                } else {
                    source?.let {
                        UmengEvents.report(
                            UmengEvents.Event.ShopServiceLaunchResult, "source" to it,
                            "destination" to "web", "result" to "invalid_config"
                        )
                    }
                    ToastUtils.showShort("服务页面地址无效，请稍后重试")
                }
            }
            "mini_program" -> {
                val appId = service.miniProgramId.orEmpty()
                // An id is accepted only if it starts with gh_ and has at least one more
                // character, so a bare "gh_" counts as invalid_config.
                if (appId.startsWith("gh_") && appId.length > 3) {
                    // Any exception thrown by the launch becomes SendFailed, so the event and
                    // toast below still happen and the exception does not propagate.
                    val result = runCatching {
                        WeChatShareManager.launchMiniProgram(
                            context = context,
                            userName = appId,
                            path = service.path.orEmpty(),
                            miniProgramType = service.miniProgramType.toShopMiniProgramVersion()
                        )
                    }.getOrDefault(WeChatMiniProgramResult.SendFailed)
                    // Every result other than Sent is reported as failed, whatever its specific
                    // kind.
                    source?.let {
                        UmengEvents.report(
                            UmengEvents.Event.ShopServiceLaunchResult, "source" to it,
                            "destination" to "mini_program",
                            "result" to if (result == WeChatMiniProgramResult.Sent) "launched" else "failed"
                        )
                    }
                    // On failure the toast text comes from the result itself, so each failure kind
                    // shows its own message; a successful send shows nothing.
                    if (result != WeChatMiniProgramResult.Sent) ToastUtils.showShort(result.toastText)
                } else {
                    source?.let {
                        UmengEvents.report(
                            UmengEvents.Event.ShopServiceLaunchResult, "source" to it,
                            "destination" to "mini_program", "result" to "invalid_config"
                        )
                    }
                    ToastUtils.showShort("小程序信息不完整，请稍后重试")
                }
            }
            else -> {
                // Reported as unavailable, separate from invalid_config, since no known route
                // matched at all.
                source?.let {
                    UmengEvents.report(
                        UmengEvents.Event.ShopServiceLaunchResult,
                        "source" to it,
                        "destination" to "unknown",
                        "result" to "unavailable"
                    )
                }
                ToastUtils.showShort("该服务暂未开放使用，请稍后重试")
            }
        }
    }
}
