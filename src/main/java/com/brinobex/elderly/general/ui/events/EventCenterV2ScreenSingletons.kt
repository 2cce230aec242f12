/*
 * Keeps one lazy-list item lambda showing EventCenterEmptyContent, stored in an object so the
 * instance is reused.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object EventCenterV2ScreenSingletons {
  val eventCenterEmptyItemLambda: @Composable LazyItemScope.() -> Unit = {
    EventCenterEmptyContent()
  }
}
