/*
 * Shows a full-screen tappable label with an AlbumShareSheet over it, driven by two remembered
 * states. The sheet is open on first composition. Dismissing the sheet clears showSheet. Tapping
 * the label sets it again. Choosing a share target rewrites the label text.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object AlbumShareSheetSingletons {
  val shareSheetLambda: (@Composable () -> Unit) = {
    var showSheet by remember { mutableStateOf(true) }
    var shareLabel by remember { mutableStateOf("打开分享") }

    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFFFFF8E4)),
      contentAlignment = Alignment.Center,
    ) {
      // The label is the only way to reopen the sheet after onDismiss has hidden it.
      Text(
        text = shareLabel,
        modifier = Modifier
          .clickable { showSheet = true }
          .padding(24.dp),
      )
    }

    if (showSheet) {
      // The sheet is composed only while showSheet is true. onShare changes just the label:
      // WechatFriend gets one text, and every other target gets the other.
      AlbumShareSheet(
        description = "把丽景合唱队的精彩瞬间分享给亲友",
        onDismiss = { showSheet = false },
        onShare = { target ->
          shareLabel = if (target == AlbumShareTarget.WechatFriend) {
            "已选择微信好友，点击重新打开"
          } else {
            "已选择朋友圈，点击重新打开"
          }
        },
      )
    }
  }
}
