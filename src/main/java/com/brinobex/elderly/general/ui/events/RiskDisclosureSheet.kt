/*
 * The activity risk disclosure shown before registering: a bottom sheet with the 活动免责声明 text,
 * a close button and one primary button. Used by the feed's quick registration and by the
 * registration form's agreement link.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

private const val ActivityRiskDisclosureText =
    "1. 参加活动前，请根据自身身体状况量力而行，如有不适请立即停止并告知工作人员。\n" +
        "2. 活动期间请听从组织方和工作人员的安排，注意人身及财物安全。\n" +
        "3. 因个人身体原因或未遵守活动规则造成的意外，由参与者本人承担相应责任。\n" +
        "4. 如需取消报名，请在活动开始前于「报名记录」中取消。"

/**
 * The primary button is disabled while isSubmitEnabled is false, for example during a submit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RiskDisclosureSheet(
    isSubmitEnabled: Boolean,
    primaryActionText: String,
    onDismiss: () -> Unit,
    onPrimaryClick: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.activity_disclosure_shield), null, Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "活动免责声明",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF1E1E1E),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Image(
                    painter = painterResource(R.drawable.activity_disclosure_close),
                    contentDescription = "关闭",
                    modifier = Modifier.size(32.dp).clickable(onClick = onDismiss),
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = ActivityRiskDisclosureText,
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                color = Color(0xFF323232),
                fontSize = 17.sp,
                lineHeight = 26.sp,
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onPrimaryClick,
                enabled = isSubmitEnabled,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFA81D), contentColor = Color(0xFF1E1E1E)),
            ) {
                Image(painterResource(R.drawable.activity_disclosure_check), null, Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                Text(primaryActionText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
