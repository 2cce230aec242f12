/*
 * Keeps composable lambdas as fields of one object, so each instance is built once and reused. Two
 * render AlbumDetailContent from demoMoments() data with a no-op back action; two give column
 * and row content.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object AlbumDetailScreenSingletons {
  /**
   * single() throws unless demoMoments() has exactly one monthly album, whereas the team lambda's
   * first() throws only on an empty list.
   */
  val monthlyAlbumLambda: (@Composable () -> Unit) = {
    val album = demoMoments().monthlyAlbums.single()
    AlbumDetailContent(album = album, onBack = {})
  }

  val teamAlbumLambda: (@Composable () -> Unit) = {
    val album = demoMoments().teamAlbums.first()
    AlbumDetailContent(album = album, onBack = {})
  }

  val circularProgressLambda: @Composable ColumnScope.() -> Unit = {
    CircularProgressIndicator(color = Color(0xFFFF8800))
  }

  val retryLabelLambda: @Composable RowScope.() -> Unit = { Text(text = "重新加载") }
}
