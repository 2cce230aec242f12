/*
 * Holds fixed composable lambdas used by the toolbox screens as shared singletons, so each one is
 * created once and reused instead of being rebuilt on every recomposition. Lambdas with a
 * LazyItemScope receiver are item content for lazy lists, those with a RowScope receiver are
 * row-bodied slot content, and plain ones are text-only slots. None of them reads outside state,
 * which is why they can stay fixed. One lambda builds sample data and draws ToolboxScreen from it.
 * Colours are given as packed ARGB Long literals to the Color constructor.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brinobex.elderly.general.api.ShopOpenedServiceData
import com.brinobex.elderly.general.api.ShopProductData
import com.brinobex.elderly.general.api.ShopProductTypeData

internal object ComposableSingletonsToolboxScreens {

    /**
     * Empty-state list item shown in place of rows when there is nothing to list.
     */
    val emptyServicesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyText("\u6682\u65e0\u4e0a\u67b6\u670d\u52a1")
    }

    // Preview of the toolbox screen with sample services, product types and products.
    val toolboxScreenPreview: @Composable () -> Unit = {
        val openedServices = listOf(
            ShopOpenedServiceData(1, "\u5b66\u8bc6\u8bfe\u5802"),
            ShopOpenedServiceData(2, "\u56de\u5fc6\u5f55"),
            ShopOpenedServiceData(3, "\u5065\u5eb7\u95ee\u8bca")
        )
        val productTypes = listOf(
            ShopProductTypeData(1, "\u7cbe\u54c1\u8bfe\u7a0b"),
            ShopProductTypeData(2, "\u56de\u5fc6\u5f55"),
            ShopProductTypeData(3, "\u5065\u5eb7\u95ee\u8bca"),
            ShopProductTypeData(4, "\u6587\u65c5\u670d\u52a1")
        )
        val products = listOf(
            ShopProductData(
                id = 1L,
                name = "\u56db\u59d1\u5a18\u5c711\u65e5\u6e38\u7eaf\u73a9\u56e2",
                type = 4,
                description = "\u6210\u90fd\u51fa\u53d1\uff0c\u5230\u56db\u59d1\u5a18\u5c71\u4e00\u65e5\u6e38\u3002",
                price = "100.00",
                buyers = listOf("\u5b59*\u71d5", "\u9ec4*\u73b2", "\u5b59*"),
                buyerCount = "100"
            ),
            ShopProductData(
                id = 2L,
                name = "\u5b66\u4e60\u82f1\u8bed\u5728\u7ebf\u8bfe\u7a0b",
                type = 1,
                description = "\u540c\u6b65\u7cbe\u534e\u73ed-\u5b66\u82f1\u8bed",
                price = "9.90",
                buyers = listOf("\u5f90*\u71d5", "\u674e*\u534e", "\u5434*"),
                buyerCount = "120"
            ),
            ShopProductData(
                id = 3L,
                name = "\u540d\u533b\u5728\u7ebf\u95ee\u8bca\u54a8\u8be2",
                type = 3,
                description = "\u4e09\u7532\u533b\u9662\u4e13\u5bb6\u4e00\u5bf9\u4e00\u5065\u5eb7\u54a8\u8be2\u89e3\u7b54",
                price = "29.90",
                buyers = listOf("\u738b*\u660e", "\u5f20*\u82b3"),
                buyerCount = "50"
            )
        )
        val state = ToolboxState(false, false, products, productTypes, openedServices)
        ToolboxScreen(state, {}, {}, {}, {}, {}, {})
    }

    /**
     * A second empty-state list item with its own message, built with the same EmptyText helper as
     * the one above.
     */
    val emptyOrdersItem: @Composable LazyItemScope.() -> Unit = {
        EmptyText("\u6682\u65e0\u8ba2\u5355")
    }

    /**
     * Text-only slot content, suited to a slot that takes a plain composable with no receiver.
     */
    val cancelOrderDialogTitle: @Composable () -> Unit = {
        Text("\u53d6\u6d88\u8ba2\u5355")
    }

    /**
     * Longer message text for the same kind of receiverless slot, kept separate so each slot gets
     * its own fixed lambda.
     */
    val cancelOrderDialogText: @Composable () -> Unit = {
        Text("\u786e\u5b9a\u53d6\u6d88\u8be5\u8ba2\u5355\u5417\uff1f\u53d6\u6d88\u540e\u5982\u9700\u8be5\u670d\u52a1\uff0c\u9700\u8981\u91cd\u65b0\u8d2d\u4e70\u3002")
    }

    /**
     * The RowScope receiver means this body is laid out inside a row; the colour is set here
     * instead of being left to the surrounding theme.
     */
    val confirmCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a\u53d6\u6d88", color = Color(4292167752L))
    }

    /**
     * Counterpart of the lambda above with a different fixed colour, so the two row contents look
     * different from each other.
     */
    val keepOrderButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u6682\u4e0d\u53d6\u6d88", color = Color(4285426794L))
    }

    /**
     * RefundSectionTitle gets a title, a suffix marker and the colour for that marker.
     */
    val refundReasonTitleItem: @Composable LazyItemScope.() -> Unit = {
        RefundSectionTitle("\u9000\u6b3e\u539f\u56e0", "*", Color(4294921551L))
    }

    /**
     * Same helper as the item above, with a different suffix and marker colour.
     */
    val refundRemarkTitleItem: @Composable LazyItemScope.() -> Unit = {
        RefundSectionTitle("\u8865\u5145\u8bf4\u660e", " (\u9009\u586b)", Color(4287401100L))
    }

    /**
     * fillMaxWidth is applied before padding, so the row spans the full width and the vertical
     * padding is added inside it; SpaceBetween puts the title at the start and the value at the
     * end.
     */
    val refundMethodItem: @Composable LazyItemScope.() -> Unit = {
        val modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        Row(
            modifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Called with a single argument, while the two items above pass three.
            RefundSectionTitle("\u9000\u6b3e\u65b9\u5f0f")
            Text(
                "\u539f\u8def\u8fd4\u56de",
                color = Color(4280427042L),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * A fixed 16 dp gap used as its own list item, so spacing between lazy items needs no padding
     * on the neighbouring rows.
     */
    val sectionSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
