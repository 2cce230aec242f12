/*
 * Forwards non-null WeChat pay callbacks to AiFamilyGuideViewModel.onPayOutcome at most once per
 * version, keeping the highest version seen in a caller-owned Ref.LongRef.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import com.brinobex.elderly.general.pay.WeChatPayCallback
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PayOutcomeCollector(
    private val seenVersion: Ref.LongRef,
    private val viewModel: AiFamilyGuideViewModel,
) : FlowCollector<WeChatPayCallback?> {
    override suspend fun emit(value: WeChatPayCallback?) {
        // Versions equal to or below the stored one are dropped: with 5 stored, version 5 is
        // ignored and 6 is forwarded.
        if (value == null || value.version <= seenVersion.element) return
        seenVersion.element = value.version
        viewModel.onPayOutcome(value.outcome)
    }
}
