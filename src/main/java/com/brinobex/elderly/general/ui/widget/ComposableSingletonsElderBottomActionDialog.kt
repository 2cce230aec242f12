/*
 * Keeps two composable lambdas as singleton values so each is created once rather than on every
 * call. The consent lambda draws styled body text within a ColumnScope. The preview lambda fills
 * the screen with a light grey box and places ElderBottomActionDialog on it, using the consent
 * lambda as the dialog's content slot. Data flows one way, from these fixed values into the dialog
 * call.
 */
package com.brinobex.elderly.general.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsElderBottomActionDialogKt {
    // Body text shown inside the sample dialog
    val consentContent: @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = "请阅读并同意《AI 创作功能使用须知》，并确保为本人或已取得他人完整授权。",
            color = ElderBottomDialogContentColor,
            fontSize = 18.sp,
            lineHeight = 20.sp
        )
    }

    // Full-screen sample of the dialog with its two actions
    val previewContent: @Composable (() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF8F8F8))
        ) {
            // Both actions and the dismiss callback are empty lambdas, so tapping either button or
            // dismissing changes nothing in this sample.
            ElderBottomActionDialog(
                title = "创建真人形象",
                primaryAction = ElderBottomDialogAction("同意并继续", { }),
                onDismissRequest = { },
                secondaryAction = ElderBottomDialogAction("不同意", { }),
                content = consentContent
            )
        }
    }
}
