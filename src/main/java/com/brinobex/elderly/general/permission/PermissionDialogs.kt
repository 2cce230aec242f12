/*
 * The two pieces PermissionUtils shows around a system permission request: a banner at the top
 * that says why the permission is asked while the system dialog is open, and the bottom dialog
 * that guides the user to the app's settings after a permanent denial.
 */
package com.brinobex.elderly.general.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.brinobex.elderly.general.ui.widget.ElderBottomActionDialog
import com.brinobex.elderly.general.ui.widget.ElderBottomDialogAction

@Composable
internal fun PermissionExplanation(title: String, message: String) {
    Popup {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(16.dp)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(16.dp),
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF222222))
            Text(message, fontSize = 18.sp, color = Color(0xFF555555), modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
internal fun PermissionGuideDialog(
    message: String,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
    onCancel: () -> Unit,
) {
    ElderBottomActionDialog(
        title = "需要开启权限",
        primaryAction = ElderBottomDialogAction("去设置", onOpenSettings),
        secondaryAction = ElderBottomDialogAction("取消", onCancel),
        onDismissRequest = onDismiss,
    ) {
        Text(message, fontSize = 18.sp, color = Color(0xFF555555))
    }
}
