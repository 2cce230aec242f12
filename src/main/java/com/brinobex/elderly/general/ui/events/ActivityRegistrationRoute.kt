/*
 * The registration form (route activity_register/{activityId}). loadRegistration loads the
 * activity and prefills the form from the user's profile; the user fills in name, birthday and
 * sex, sees the bound community, and agrees to the risk disclosure before submitting. On success
 * the flag is consumed and onRegistrationSuccess runs; messages are shown as toasts.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.WheelDatePickerSheet
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import java.time.LocalDate

/**
 * The form fields live in the view model's state; each edit goes through updateForm with a copy of
 * the current form, so the screen only renders what the state holds.
 */
@Composable
fun ActivityRegistrationRoute(
    activityId: Int,
    onBack: () -> Unit,
    onRegistrationSuccess: () -> Unit,
    vm: ActivityViewModel = viewModel(),
) {
    // White navigation bar with dark icons, matching the other event screens.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val state by vm.uiState.collectAsState()
    // Visibility of the birthday picker and the disclaimer sheet is local to the screen and is
    // lost on activity recreation.
    var birthdayPickerVisible by remember { mutableStateOf(false) }
    var disclosureVisible by remember { mutableStateOf(false) }
    // Keyed on activityId, so the activity and the prefilled form reload only when the id changes.
    LaunchedEffect(activityId) { vm.loadRegistration(activityId) }
    // Null or blank messages are skipped; any other message is toasted once and then passed to
    // clearMessage.
    LaunchedEffect(state.message) {
        state.message?.takeIf { it.isNotBlank() }?.let {
            ToastUtils.showShort(it)
            vm.clearMessage()
        }
    }
    // The success flag is consumed before onRegistrationSuccess runs, so the callback fires once
    // per successful submit.
    LaunchedEffect(state.registrationSucceeded) {
        if (state.registrationSucceeded) {
            vm.consumeRegistrationSuccess()
            onRegistrationSuccess()
        }
    }

    val form = state.form
    // Same id check as the detail screen: the summary card is hidden until the loaded activity
    // matches this id.
    val activity = state.activity?.takeIf { it.id == activityId }
    Column(Modifier.fillMaxSize().background(DetailPageBackground)) {
        CenteredTitleTopBar(
            title = "活动报名",
            onBackClick = onBack,
            titleColor = DetailText,
            modifier = Modifier.background(Color.White).statusBarsPadding(),
            backgroundColor = Color.White,
        )
        // weight(1f) lets the form scroll between the top bar and the pinned submit button. Scroll
        // comes before padding, so the margin scrolls with the content.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (activity != null) {
                EventDetailCard {
                    Text(activity.name.orEmpty(), color = DetailText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    EventDetailInfoRow(R.drawable.activity_registration_clock, formatActivityPeriod(activity.startTime, activity.endTime))
                }
            }
            EventDetailCard {
                Text("报名信息", color = DetailText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.activity_registration_user), null, Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    // The field shows form.name from state, so every keystroke goes through
                    // updateForm and comes back as the new value.
                    OutlinedTextField(
                        value = form.name,
                        onValueChange = { name -> vm.updateForm { it.copy(name = name) } },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("请填写姓名") },
                        singleLine = true,
                        textStyle = TextStyle(fontSize = 18.sp, color = DetailText),
                    )
                }
                // A blank birthday shows the prompt 请选择生日 in the value slot; tapping anywhere on
                // the row opens the picker.
                RegistrationChoiceRow(
                    icon = R.drawable.activity_registration_calendar,
                    label = "生日",
                    value = form.birthday.ifBlank { "请选择生日" },
                    onClick = { birthdayPickerVisible = true },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.activity_registration_gender), null, Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("性别", modifier = Modifier.weight(1f), color = DetailText, fontSize = 18.sp)
                    // Sex is coded 1 for 男 and 2 for 女. Tapping a chip stores its code; any other
                    // value, such as 0, leaves both chips unselected.
                    listOf(1 to "男", 2 to "女").forEach { (sex, text) ->
                        val selected = form.sex == sex
                        Text(
                            text,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(if (selected) DetailPrimary else Color(0xFFF1F1F1))
                                .clickable { vm.updateForm { it.copy(sex = sex) } }
                                .padding(horizontal = 20.dp, vertical = 6.dp),
                            color = DetailText,
                            fontSize = 18.sp,
                        )
                    }
                }
                // The community is shown read-only; a blank value shows 尚未绑定.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("所属社区", modifier = Modifier.weight(1f), color = DetailText, fontSize = 18.sp)
                    Text(form.community.ifBlank { "尚未绑定" }, color = DetailSecondary, fontSize = 17.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the circle flips agreed. Unchecked shows a grey disc; checked clears the
                // grey and draws the check image, the only one here with a content description.
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (form.agreed) Color.Transparent else Color(0xFFDDDDDD))
                        .clickable { vm.updateForm { it.copy(agreed = !it.agreed) } },
                ) {
                    if (form.agreed) {
                        Image(painterResource(R.drawable.activity_registration_checked), "已同意", Modifier.size(22.dp))
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text("我已阅读并同意", color = DetailText, fontSize = 16.sp)
                // The disclaimer link opens the risk disclosure sheet, and agreeing there also
                // sets agreed.
                Text(
                    "《活动免责声明》",
                    modifier = Modifier.clickable { disclosureVisible = true },
                    color = DetailPrimary,
                    fontSize = 16.sp,
                )
            }
        }
        // The button is disabled only while submitting. The agreement box and the fields are not
        // checked here; submitRegistration gets whatever the form holds.
        EventDetailBottomButton(
            text = if (state.isSubmitting) "提交中…" else "提交报名",
            enabled = !state.isSubmitting,
            onClick = { vm.submitRegistration(activityId) },
        )
    }

    // The picker opens at the stored birthday when it parses. Example: "1950-03-08" gives that
    // date, while "" or "1950/03/08" throws in LocalDate.parse and runCatching turns that into
    // null. maxYear stops at the current year.
    if (birthdayPickerVisible) {
        WheelDatePickerSheet(
            title = "选择生日",
            initialDate = runCatching { LocalDate.parse(form.birthday.trim()) }.getOrNull(),
            onDismiss = { birthdayPickerVisible = false },
            onConfirm = { date ->
                // LocalDate prints as yyyy-MM-dd, the format validateForm expects.
                vm.updateForm { it.copy(birthday = date.toString()) }
                birthdayPickerVisible = false
            },
            maxYear = LocalDate.now().year,
        )
    }
    // Agreeing in the sheet sets agreed to true rather than toggling it, so an already ticked box
    // stays ticked, and then closes the sheet.
    if (disclosureVisible) {
        RiskDisclosureSheet(
            isSubmitEnabled = true,
            primaryActionText = "我已阅读并同意",
            onDismiss = { disclosureVisible = false },
            onPrimaryClick = {
                vm.updateForm { it.copy(agreed = true) }
                disclosureVisible = false
            },
        )
    }
}

/**
 * clickable precedes the vertical padding, so the whole padded row responds to taps.
 */
@Composable
private fun RegistrationChoiceRow(icon: Int, label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(icon), null, Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, modifier = Modifier.weight(1f), color = DetailText, fontSize = 18.sp)
        Text(value, color = DetailSecondary, fontSize = 17.sp)
        // The chevron is decorative, with no content description.
        Image(painterResource(R.drawable.activity_registration_chevron_right), null, Modifier.size(20.dp))
    }
}
