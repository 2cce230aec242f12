/*
 * Renders the AI family avatar page: a full-screen background, a header, a title with step text, a
 * fixed-ratio card, two stacked action buttons and a contact link. The card either loops the
 * avatar video or shows a sample image. AiFamilyAvatarRoute sets a white bottom system bar style,
 * then passes every callback and the enabled flag unchanged to AiFamilyAvatarScreen. The screen
 * keeps no state of its own and reports every click through lambdas. The only branch is on
 * videoUrl, and the file-private colours and brushes at the end style the card and buttons.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyActionButton
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyContactLink
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPageTitle
import com.brinobex.elderly.general.ui.aifamily.component.AvatarLoopVideoPlayer
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

/**
 * AI 家人形象实拍页 Route。
 *
 * 顶部形象卡片区与底部双按钮：
 * - 次按钮浅色背景 + 描边（"重新拍摄"）
 * - 主按钮橙色渐变（"创建完成"）
 * - "联系亲友共同创建" 链接
 *
 * @param videoUrl 当前形象视频 src。空白 = 展示示例图；非空 = 由 [AvatarLoopVideoPlayer] 循环播放。
 * @param onBackClick 用户点击顶部"返回"按钮。
 * @param onCloseClick 用户点击顶部"关闭"按钮。
 * @param onRecreateClick 用户点击次按钮"重新拍摄"。
 * @param onContactClick 用户点击"联系亲友共同创建"链接。
 * @param onCompletedClick 用户点击主按钮"创建完成"。
 * @param completedEnabled 主按钮 enabled 状态。
 */
@Composable
fun AiFamilyAvatarRoute(
    videoUrl: String,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onRecreateClick: () -> Unit,
    onContactClick: () -> Unit,
    onCompletedClick: () -> Unit,
    completedEnabled: Boolean = true,
) {
    // 白色底部系统栏（见 lightBottomPageSystemBars）。
    ApplyPageSystemBars(
        style = lightBottomPageSystemBars(Color.White.toArgb())
    )
    // Only the system bar setup happens at Route level, so the screen's modifier keeps its default
    // here.
    AiFamilyAvatarScreen(
        videoUrl = videoUrl,
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onRecreateClick = onRecreateClick,
        onContactClick = onContactClick,
        onCompletedClick = onCompletedClick,
        completedEnabled = completedEnabled,
    )
}

/**
 * AI 家人形象实拍页主 Screen。
 *
 * [videoUrl] 为空白 → 展示示例图；非空 → 循环播放视频。
 */
@Composable
fun AiFamilyAvatarScreen(
    videoUrl: String,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onRecreateClick: () -> Unit,
    onContactClick: () -> Unit,
    onCompletedClick: () -> Unit,
    modifier: Modifier = Modifier,
    completedEnabled: Boolean = true,
) {
    // Children stack in declaration order, so the background image is drawn first and everything
    // in the Column below sits on top of it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // 1. 背景图：页面全铺。
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The status bar padding is applied to this Column rather than the outer Box, so the
        // background image still extends under the status bar while the header starts below it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header receives only the back and close callbacks; the other three go to the
            // buttons and link further down.
            AiFamilyCreationHeader(
                onBackClick = onBackClick,
                onCloseClick = onCloseClick,
            )

            // This Column fills the remaining height so the weighted card area inside it has space
            // to expand into.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Title and step text come from string resources, so the page wording changes with
                // the locale.
                AiFamilyPageTitle(
                    titleRes = R.string.afb_avatar_title,
                    stepRes = R.string.afb_avatar_step,
                )

                // Giving this area weight(1f) lets it take all the height left after the title,
                // buttons, spacers and link are measured. The card is then centred within that
                // space. With a 360dp-wide screen and 42dp padding on each side, the card is 276dp
                // wide. At the 365:475 ratio, that makes it about 359dp tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 42.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // 视频卡片：固定宽高比与圆角。
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(365f / 475f)
                            .clip(RoundedCornerShape(28.dp))
                            .background(AiFamilyAvatarCardBackground),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // isNotBlank treats an empty or whitespace-only string as missing, so the
                        // video player never receives a blank URL.
                        if (videoUrl.isNotBlank()) {
                            // 视频占满卡片循环播放。
                            AvatarLoopVideoPlayer(
                                videoUrl = videoUrl,
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // 无视频时展示示例图。
                            val typicalExampleContentDescription: String = stringResource(
                                R.string.afb_avatar_preview
                            )
                            // Crop scales the sample image to cover the whole card and trims
                            // whatever spills over. The parent's 28dp rounded clip then shapes the
                            // corners.
                            Image(
                                painter = painterResource(R.drawable.ic_afb_card_grandma),
                                contentDescription = typicalExampleContentDescription,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }

                // The label is resolved during composition, so it follows the current locale.
                val reRecordLabel: String = stringResource(R.string.afb_avatar_recreate)
                // Two identical gradient stops give a flat fill through a Brush-typed parameter.
                // This button is the only one given a border colour. It passes no enabled value,
                // so its enabled state is not controlled by this screen.
                AiFamilyActionButton(
                    text = reRecordLabel,
                    background = Brush.horizontalGradient(
                        listOf(
                            AiFamilyAvatarChangeBackground,
                            AiFamilyAvatarChangeBackground,
                        )
                    ),
                    textColor = AiFamilyAvatarChangeText,
                    onClick = onRecreateClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    borderColor = AiFamilyAvatarChangeBorder,
                )

                // A fixed 15dp gap separates the two buttons.
                Spacer(modifier = Modifier.height(15.dp))

                // The label for the primary button is also read from resources.
                val completedLabel: String = stringResource(R.string.afb_avatar_complete)
                // The orange gradient marks this as the primary action. It is the only control
                // whose enabled state depends on completedEnabled.
                AiFamilyActionButton(
                    text = completedLabel,
                    background = AiFamilyAvatarButtonBrush,
                    textColor = Color.White,
                    onClick = onCompletedClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    enabled = completedEnabled,
                )

                // A 12dp gap sits between the primary button and the contact link.
                Spacer(modifier = Modifier.height(12.dp))

                // The link is the last child, so the weighted card area above keeps it at the
                // bottom of the content.
                AiFamilyContactLink(onClick = onContactClick)
            }
        }
    }
}

/** 按钮渐变（橙色）。 */
private val AiFamilyAvatarButtonBrush: Brush = Brush.horizontalGradient(
    listOf(
        Color(0xFFFFB966),
        Color(0xFFFF8844),
    )
)

/** 重新拍摄按钮：浅色背景。 */
private val AiFamilyAvatarChangeBackground: Color = Color(0xFFF0F4FA)

/** 重新拍摄按钮：描边。 */
private val AiFamilyAvatarChangeBorder: Color = Color(0xFFD7E1F0)

/** 重新拍摄按钮：文字色。 */
private val AiFamilyAvatarChangeText: Color = Color(0xFF6E6C6A)

/** 副文案灰。 */
private val AiFamilyAvatarSecondaryText: Color = Color(0xFF6E6C6A)

/** 卡片底色。 */
private val AiFamilyAvatarCardBackground: Color = Color(0xFFFFFDF8)

/**
 * The preview calls the Screen directly rather than the Route, so no system bar style is applied.
 */
@Preview
@Composable
private fun AiFamilyAvatarPreview() {
    // The theme wrapper supplies the app's styling. The empty videoUrl selects the sample image
    // branch, so no video player is created in the preview.
    ElderlyGeneralTheme {
        // 预览展示示例图状态（空 videoUrl）。
        AiFamilyAvatarScreen(
            videoUrl = "",
            onBackClick = {},
            onCloseClick = {},
            onRecreateClick = {},
            onContactClick = {},
            onCompletedClick = {},
        )
    }
}
