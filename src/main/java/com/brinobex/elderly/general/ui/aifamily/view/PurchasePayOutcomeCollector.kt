/*
 * Uses the same version gate as PayOutcomeCollector, and the LongRef is advanced before
 * onPayOutcome runs, so if handling throws, a later emission of that same version is still
 * skipped.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import com.brinobex.elderly.general.pay.WeChatPayCallback
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** 只处理比已见版本号更新的支付回调，避免重复处理同一支付结果。 */
internal class PurchasePayOutcomeCollector(
    private val seenVersion: Ref.LongRef,
    private val purchaseViewModel: AiFamilyGuideViewModel,
) : FlowCollector<WeChatPayCallback?> {
    override suspend fun emit(value: WeChatPayCallback?) {
        if (value == null || value.version <= seenVersion.element) return
        seenVersion.element = value.version
        purchaseViewModel.onPayOutcome(value.outcome)
    }
}
