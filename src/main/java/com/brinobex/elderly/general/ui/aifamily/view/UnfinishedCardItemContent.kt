/*
 * Renders one entry of an indexed lazy list as an AiFamilyUnfinishedCard, casting items[i] to
 * ElderV7FamilyRoleItem and handing the card a remembered UnfinishedDraftClick. The click object
 * is reused across recompositions until the callback or the item instance changes, so the card
 * gets the same handler while its inputs stay the same.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem

class UnfinishedCardItemContent(
    private val items: List<Any?>,
    private val onContinueDraftClick: (ElderV7FamilyRoleItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var it = changed
        if ((changed and 6) == 0) it = it or if (composer.changed(scope)) 4 else 2
        if ((changed and 0x30) == 0) it = it or if (composer.changed(i)) 32 else 16
        // Example: with changed 0 and scope and index unchanged, it is 2 or 16 = 18, and 18 and
        // 0x93 is 18, not 146, so the body runs; skipping is possible only when the incoming
        // changed already carries 128.
        if (composer.shouldExecute((it and 0x93) != 146, it and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    it,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Throws ClassCastException if the list holds anything other than
            // ElderV7FamilyRoleItem.
            val item = items[i] as ElderV7FamilyRoleItem
            composer.startReplaceGroup(-1731068869)
            sourceInformation(composer, "CN(item)*351@13673L30,349@13586L135:AiFamilyListScreen.kt#4kwors")
            sourceInformationMarkerStart(composer, -748574913, "CC(remember):AiFamilyListScreen.kt#9igjgp")
            // With or rather than ||, both checks always run, since each reads and updates its own
            // stored value; a new handler is built when either reports a change or nothing is
            // stored yet.
            var invalid = composer.changed(onContinueDraftClick) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = UnfinishedDraftClick(onContinueDraftClick, item)
                composer.updateRememberedValue(remembered)
            }
            var onContinue = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            AiFamilyUnfinishedCard(item, onContinue, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
