/*
 * Shows a full-screen payment-processing placeholder and then hands control back to the caller
 * after a fixed delay. The route sets light system bars in the same color as the bottom of the
 * gradient. It also swallows back presses so the user cannot leave mid-flow, and it starts a
 * one-shot timer that calls onCompleted. The content is a white rounded card with a spinner and a
 * localized label, centered on a warm vertical gradient.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars

import kotlinx.coroutines.delay

/**
 * Top-to-bottom gradient whose lower color matches the bottom system bar color set in the route,
 * so the bar blends into the page.
 */
private val AiFamilyTestBackground = Brush.verticalGradient(
    colors = listOf(
        Color(0xFFFFF3D8),
        Color(0xFFFFFBF2)
    )
)

// 购买处理中间页：显示处理中状态，800 毫秒后回调 onCompleted
@Composable
fun AiFamilyPurchaseTestRoute(
    onCompleted: () -> Unit
) {
    ApplyPageSystemBars(
        lightBottomPageSystemBars(
            Color(0xFFFFFBF2).toArgb()
        )
    )
    // 购买处理页禁用系统返回键
    BackHandler(enabled = true) {}
    // Keyed on Unit, so the timer starts once per entry into composition and recomposition does
    // not restart it; if the route leaves composition first, the effect is cancelled and
    // onCompleted never fires.
    LaunchedEffect(Unit) {
        delay(800)
        onCompleted()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AiFamilyTestBackground),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(24.dp))
                .padding(horizontal = 32.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color(0xFFFFA81D))
            Text(
                text = stringResource(R.string.afb_test_payment_processing),
                color = Color(0xFF1E1E1E),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )

        }
    }
}
