/*
 * Holds one shared composable that shows the generate-failed message as dialog body text inside a
 * column scope.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brinobex.elderly.general.R

@Suppress("unused", "UNUSED_PARAMETER", "UnusedVariable", "ObjectPropertyName", "TopLevelPropertyNaming")
internal object ComposableSingletonsAiFamilyGenerateFailedDialog {
  /**
   * JvmField exposes the lambda as a plain static field, with no getter.
   */
  @JvmField
  val generateFailedMessageBody: @Composable ColumnScope.() -> Unit = {
    AiFamilyDialogBodyText(stringResource(R.string.afb_generate_failed_message))
  }
}
