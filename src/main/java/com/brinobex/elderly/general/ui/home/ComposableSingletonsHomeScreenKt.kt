/*
 * Holds HomeScreen's fixed pieces of composable content as shared lambda instances, so each one is
 * built once and reused on every composition instead of being recreated. Each lambda is wrapped by
 * composableLambdaInstance with an integer key that identifies its group and with tracked set to
 * false, since none of them captures changing values. The receiver type of each value sets where
 * it can be placed: LazyItemScope for list items, RowScope for row slots, and no receiver for
 * plain slots.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp


/**
 * The opt-in is needed because composableLambdaInstance is part of the Compose runtime's
 * compiler-facing API. The suppression lets the backtick-quoted property names pass the
 * function-naming lint rule.
 */
@OptIn(ComposeCompilerApi::class)
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsHomeScreenKt {

    //region feature HomeScreen.kt
    /** List item with a centered loading indicator. */
    internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        546385231,
        false,
    ) @Composable { _: LazyItemScope ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The item is 48 dp tall: a 24 dp spinner plus 12 dp of padding above and 12 dp below.
            // The white colour and thin 2 dp stroke assume the list is drawn on a dark background.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
    } as @Composable LazyItemScope.() -> Unit
    //endregion

    //region feature HomeScreen.kt
    /** List item showing the model response loading bubble. */
    internal val modelResponseLoadingItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -1883018312,
        false,
    ) @Composable { _: LazyItemScope ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The bubble's width is a fraction of what is left after the 16 dp side padding. For
            // example, on a 360 dp wide list that leaves 328 dp, and 0.61 of that is about 200 dp,
            // so the bubble stays left-aligned and well short of the far edge.
            ModelResponseLoadingBubble(
                modifier = Modifier.fillMaxWidth(0.61f),
            )
        }
    } as @Composable LazyItemScope.() -> Unit
    //endregion

    //region feature HomeScreen.kt
    internal val sendButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -568002723,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "发送")
    } as @Composable RowScope.() -> Unit
    //endregion

    //region feature HomeScreen.kt
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -150114021,
        false,
    ) @Composable { _: RowScope ->
        Text(text = "取消")
    } as @Composable RowScope.() -> Unit
    //endregion

    //region feature HomeScreen.kt
    internal val textTestInputTitle: @Composable () -> Unit = composableLambdaInstance(
        1541940470,
        false,
    ) @Composable {
        // Like the RowScope labels above, this text takes no inputs, so one shared instance can
        // serve every composition. It fills a slot that has no receiver.
        Text(text = "文字测试输入")
    } as @Composable () -> Unit
    //endregion

    //region feature HomeScreen.kt
    internal val messageInputPlaceholder: @Composable () -> Unit = composableLambdaInstance(
        -1088196164,
        false,
    ) @Composable {
        // This is a constant text with no receiver, kept separate from the label above so that
        // each slot gets its own key.
        Text(text = "请输入要发送的内容")
    } as @Composable () -> Unit
    //endregion

}
