/*
 * Holds one shared composable that shows the generate-queued message as dialog body text inside a
 * column scope.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brinobex.elderly.general.R

@Suppress("unused", "UNUSED_PARAMETER", "UnusedVariable", "ObjectPropertyName", "TopLevelPropertyNaming")
internal object ComposableSingletonsAiFamilyGenerateQueuedDialog {
  /**
   * JvmField exposes the lambda as a plain static field, with no getter.
   */
  @JvmField
  val generateQueuedMessageBody: @Composable ColumnScope.() -> Unit = {
    AiFamilyDialogBodyText(stringResource(R.string.afb_generate_queued_message))
  }
}
