/*
 * Builds the original-report image section: a section header, a scaled gap, then a rounded,
 * swipeable pager of image strings with a page indicator. Every size is a base dp value multiplied
 * by the caller's scale, so the whole section grows or shrinks together. A tap on a page passes
 * that page's index out through onImageClick. An empty list shows a tinted placeholder instead of
 * a pager.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.debounceClick

/**
 * Fill colour of the selected indicator pill.
 */
private val HealthReportDetailBlue = Color(0xFF0073FF)
/**
 * Base height in dp, before scaling; at scale 1.5 the pager is 180 × 1.5 = 270 dp tall.
 */
private const val HealthReportAnalysisImageHeight = 180

@Composable
private fun HealthReportImagePager(
    images: List<String>,
    scale: Float,
    onImageClick: (Int) -> Unit,
    modifier: Modifier,
) {
    // The early return means a pager is never created with zero pages. The placeholder keeps the
    // same rounded clip and gets a tinted background.
    if (images.isEmpty()) {
        HealthReportImagePlaceholder(
            modifier = modifier
                .clip(RoundedCornerShape(8.dp * scale))
                .background(Color(0xFFE5EDD8)),
        )
        return
    }

    Box(
        modifier = modifier.clip(RoundedCornerShape(8.dp * scale)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The page count is read through a lambda from images.size, so the pager follows the
        // current list length.
        val pagerState = rememberPagerState(pageCount = { images.size })
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            HealthReportRemoteImage(
                images[page],
                "\u539f\u59cb\u62a5\u544a\u5355\u56fe\u7247",
                ContentScale.Crop,
                false,
                Modifier
                    .fillMaxSize()
                    .debounceClick { onImageClick(page) },
            )
        }
        // Page indicator: the current page is drawn as a wider blue pill.
        if (images.size > 1) {
            // The indicator sits at the bottom centre of the Box and is raised 8 dp × scale above
            // its bottom edge.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp * scale),
                horizontalArrangement = Arrangement.spacedBy(5.dp * scale),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(images.size) { index ->
                    val selected = index == pagerState.currentPage
                    // The selected pill is 14 dp wide and the others are 5 dp. With three images
                    // on page 1 at scale 1, the widths are 5, 14 and 5, plus two 5 dp gaps, for 34
                    // dp in total.
                    Box(
                        modifier = Modifier
                            .size(
                                width = if (selected) 14.dp * scale else 5.dp * scale,
                                height = 5.dp * scale,
                            )
                            .clip(CircleShape)
                            .background(
                                if (selected) {
                                    HealthReportDetailBlue
                                } else {
                                    // Unselected dots are 72 % opaque white.
                                    Color.White.copy(alpha = 0.72f)
                                },
                            ),
                    )
                }
            }
        }
    }
}

@Composable
private fun HealthReportOriginalImageSectionContent(
    scale: Float,
    images: List<String>,
    onImageClick: (Int) -> Unit,
) {
    HealthReportSectionHeader(
        R.drawable.health_report_detail_original,
        "\u539f\u59cb\u62a5\u544a\u5355\u56fe\u7247",
        scale,
    )
    Spacer(modifier = Modifier.height(14.dp * scale))
    // Gets the full width and the scaled fixed height, so an empty list and a pager take the same
    // space.
    HealthReportImagePager(
        images = images,
        scale = scale,
        onImageClick = onImageClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(HealthReportAnalysisImageHeight.dp * scale),
    )
}
