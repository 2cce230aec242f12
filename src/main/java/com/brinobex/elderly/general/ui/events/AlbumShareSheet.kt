/*
 * Renders a WeChat share picker as a modal bottom sheet for album content. AlbumShareSheet owns
 * the sheet and its state, and AlbumShareContent draws the title, the caller's description, two
 * share options and a cancel button. Each option reports an AlbumShareTarget upward through a
 * callback, while cancel and outside taps use the same onDismiss path. The content is kept
 * separate from the sheet so the preview can render it without a modal window.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

// Bottom sheet offering the WeChat share targets; choosing one dismisses the
// sheet before the target is reported.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumShareSheet(
    description: String,
    onDismiss: () -> Unit,
    onShare: (AlbumShareTarget) -> Unit,
) {
    // With skipPartiallyExpanded the sheet opens straight to full height and never stops at a
    // half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Gestures and the drag handle are both disabled, so the sheet cannot be swiped away. It
    // closes only through onDismissRequest or the buttons, which all funnel into onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetGesturesEnabled = false,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = Color(0xFFF6F7FB),
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.5f),
        dragHandle = null,
        properties = ModalBottomSheetProperties(true, true),
    ) {
        // The caller's onDismiss reaches this content unchanged, so the cancel button closes the
        // sheet the same way an outside tap does.
        AlbumShareContent(
            description = description,
            onDismiss = onDismiss,
            onShare = {
                onDismiss()
                onShare(it)
            },
        )
    }
}

@Composable
private fun AlbumShareContent(
    description: String,
    onDismiss: () -> Unit,
    onShare: (AlbumShareTarget) -> Unit,
) {
    // The vertical scroll keeps every control reachable when large font settings make the column
    // taller than the sheet. The navigation-bar padding sits inside the scroll so the cancel
    // button never falls under the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "分享到微信",
            color = Color(0xFF1E1E1E),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )

        Spacer(Modifier.height(8.dp))

        // The description is caller-supplied and may wrap over several lines. It is centred and
        // inset a further 12dp inside the column padding.
        Text(
            text = description,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = Color(0xFF6E6C6A),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )

        Spacer(Modifier.height(24.dp))

        // Both options take weight 1f, so each gets exactly half the row width whatever its label
        // length.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top,
        ) {
            // This handler and the timeline handler each pass a fixed AlbumShareTarget to onShare.
            // Inside AlbumShareSheet that lambda dismisses the sheet first.
            AlbumShareOption(
                label = "微信好友",
                icon = R.drawable.album_share_wechat,
                modifier = Modifier.weight(1f),
                onClick = { onShare(AlbumShareTarget.WechatFriend) },
            )
            AlbumShareOption(
                label = "朋友圈",
                icon = R.drawable.album_share_timeline,
                modifier = Modifier.weight(1f),
                onClick = { onShare(AlbumShareTarget.WechatTimeline) },
            )
        }

        Spacer(Modifier.height(24.dp))

        // The horizontal padding comes before the background and clickable, so the 12dp margin is
        // neither white nor tappable. The minimum height of 56dp applies to the pressable pill
        // itself.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .background(Color.White, RoundedCornerShape(36.dp))
                .clickable(role = Role.Button, onClick = onDismiss)
                .heightIn(min = 56.dp)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "取消",
                color = Color(0xFF6E6C6A),
                fontSize = 18.sp,
                lineHeight = 27.sp,
            )
        }
    }
}

@Composable
private fun AlbumShareOption(
    label: String,
    icon: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The clickable covers both the icon and the label, so the whole column is one target. Its
    // merged semantics let the label text serve as the button's spoken name.
    Column(
        modifier = modifier.clickable(role = Role.Button, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null because the label below already names the option.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(80.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = label,
            color = Color(0xFF6E6C6A),
            fontSize = 16.sp,
            lineHeight = 21.sp,
        )
    }
}

/**
 * The preview uses no-op callbacks and a fixed 375x286dp frame. It shows only the inner content,
 * without the modal sheet.
 */
@Preview(name = "Share Sheet", showBackground = true, widthDp = 375, heightDp = 286)
@Composable
private fun AlbumShareSheetPreview() {
    ElderlyGeneralTheme {
        AlbumShareContent(
            description = "您即将分享《2砂糖》的实拍图，是否前往微信编辑和分享?",
            onDismiss = {},
            onShare = {},
        )
    }
}
