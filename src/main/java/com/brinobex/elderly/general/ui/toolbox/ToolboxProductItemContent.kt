/*
 * Renders one row of a lazily built product list by taking the product at the given index, looking
 * up its type name in state.types and drawing a ProductCard. The row is skipped when neither scope
 * nor index changed since the last call. Its two click handlers are ToolboxProductClickAction and
 * ToolboxBuyAction instances, remembered so ProductCard keeps the same objects until the product
 * or a callback changes.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.brinobex.elderly.general.api.ShopProductData

// Item content of the product list: renders one ProductCard per product.
internal class ToolboxProductItemContent(
    private val items: List<ShopProductData>,
    private val state: ToolboxState,
    private val onProductClick: (ShopProductData) -> Unit,
    private val onBuyClick: (Long) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Scope and index are compared here only when the caller left their bits zero: 4 or 2 for
        // scope, and 32 or 16 for index.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row skips only when the masked value is exactly 146, meaning both unchanged bits and
        // bit 128 are set and bit 1 is clear.
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
        }
        val product = items[index]
        composer.startReplaceGroup(-741668607)
        sourceInformation(composer, "CN(product)*279@12493L119,282@12659L31,276@12275L445:ToolboxScreens.kt#ee887o")
        // Uses the name of the first type whose type equals product.type. When no entry matches,
        // or the match has a null name, typeName becomes an empty string; for example,
        // product.type 3 with no entry of type 3 gives an empty string.
        val typeName = state.types
            .firstOrNull { type -> type.type == product.type }
            ?.name
            .orEmpty()

        // Both remember blocks are read by position, so they must keep this order. Each rebuilds
        // its action when the product instance or the wrapped callback changes, or when its slot
        // is still empty.
        sourceInformationMarkerStart(composer, -162465476, "CC(remember):ToolboxScreens.kt#9igjgp")
        val productClickInvalid = composer.changedInstance(product) or composer.changed(onProductClick)
        var productClickValue = composer.rememberedValue()
        if (productClickInvalid || productClickValue === Composer.Empty) {
            productClickValue = ToolboxProductClickAction(product, onProductClick)
            composer.updateRememberedValue(productClickValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedProductClick = productClickValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -162460252, "CC(remember):ToolboxScreens.kt#9igjgp")
        val buyClickInvalid = composer.changedInstance(product) or composer.changed(onBuyClick)
        var buyClickValue = composer.rememberedValue()
        if (buyClickInvalid || buyClickValue === Composer.Empty) {
            buyClickValue = ToolboxBuyAction(product, onBuyClick)
            composer.updateRememberedValue(buyClickValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedBuyClick = buyClickValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        ProductCard(
            product,
            typeName,
            rememberedProductClick,
            rememberedBuyClick,
            composer,
            0
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
