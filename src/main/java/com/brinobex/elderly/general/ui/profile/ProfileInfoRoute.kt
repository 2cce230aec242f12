/*
 * Profile editing page. ProfileInfoRoute creates ProfileInfoViewModel and renders its draft as a
 * plain form: name, birthday (WheelDatePickerSheet), sex, community dropdown, interests by
 * category and medical history with free "other" text. All rules (limits, validation, button
 * state, exit confirmation) come from the ProfileInfoPageModel helpers. A one-shot message is
 * shown as a toast, and a successful save calls onUpdated. Leaving with unsaved changes asks first.
 */
package com.brinobex.elderly.general.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.WheelDatePickerSheet
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars

/**
 * Page palette. ProfileBackground also goes to the system-bar setup, the root column and the
 * unselected chips, so a change here changes all three together.
 */
private val ProfileBackground = Color(0xFFF6F7FB)
private val ProfilePrimary = Color(0xFF262626)
private val ProfileSecondary = Color(0xFF8A8A8A)
private val ProfileOrange = Color(0xFFFFB526)
private val ProfileOrangeLight = Color(0xFFFFF3DC)
/**
 * Minimum height of each value box, and also the height of one row when capping the community
 * dropdown: max height = ProfileOptionHeight × visibleProfileCommunityCount(options), so a count
 * of 5 caps the menu at 240dp.
 */
private val ProfileOptionHeight = 48.dp

/**
 * “个人信息”编辑页入口。
 */
@Composable
fun ProfileInfoRoute(
    onBack: () -> Unit,
    onUpdated: () -> Unit,
) {
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so the draft
    // survives recomposition. collectAsStateWithLifecycle stops collecting while the page is below
    // STARTED.
    val viewModel: ProfileInfoViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Both dialog flags live only in composition, not in the ViewModel, so they reset to closed if
    // this composable leaves composition.
    var showExitDialog by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }

    ApplyPageSystemBars(lightBottomPageSystemBars(ProfileBackground.toArgb()))

    // The effect is keyed on the message text and returns early on null. After the toast,
    // consumeMessage is called so the same message is handled once.
    LaunchedEffect(uiState.message) {
        val message = uiState.message ?: return@LaunchedEffect
        ToastUtils.showShort(message)
        viewModel.consumeMessage()
    }
    // The flag is consumed before onUpdated runs. If onUpdated navigates away and disposes this
    // screen, the flag is already cleared.
    LaunchedEffect(uiState.saveSuccess) {
        if (uiState.saveSuccess) {
            viewModel.consumeSaveSuccess()
            onUpdated()
        }
    }

    // 有未保存的修改时先确认再离开。
    val requestBack = {
        if (shouldConfirmProfileExit(hasProfileInfoDraftChanges(uiState.draft, uiState.originalDraft), uiState.isSaving)) {
            // The change flag and isSaving both go to shouldConfirmProfileExit. When it returns
            // true, the dialog opens and onBack is held until the user confirms.
            showExitDialog = true
        } else {
            onBack()
        }
    }
    // System back and the top bar's back arrow share requestBack, so both follow the same confirm
    // rule.
    BackHandler(onBack = requestBack)

    // imePadding keeps the bottom save button and the fields above the soft keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        CenteredTitleTopBar(
            title = stringResource(R.string.settings_profile_info),
            onBackClick = requestBack,
            titleColor = ProfilePrimary,
        )
        // weight(1f) gives the scrolling form all the space between the top bar and the save
        // button, so the button stays pinned at the bottom while the form scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ProfileInfoForm(
                uiState = uiState,
                viewModel = viewModel,
                onBirthdayClick = { showDatePicker = true },
            )
        }
        // The enabled state and label come only from the loading and saving flags. The click goes
        // straight to saveProfile, so field validation does not happen here.
        val actionState = buildProfileInfoActionState(uiState.isLoading, uiState.isSaving)
        Button(
            onClick = viewModel::saveProfile,
            enabled = actionState.canEdit,
            colors = ButtonDefaults.buttonColors(containerColor = ProfileOrange, contentColor = Color.White),
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .heightIn(min = 52.dp),
        ) {
            Text(text = actionState.saveButtonText, fontSize = 18.sp)
        }
    }

    // The sheet sits outside the Column so it overlays the whole page. initialDate is the parsed
    // draft birthday, which may be null.
    if (showDatePicker) {
        WheelDatePickerSheet(
            title = "选择生日",
            initialDate = parseProfileInfoBirthdayOrNull(uiState.draft.birthday),
            onDismiss = { showDatePicker = false },
            onConfirm = { date ->
                showDatePicker = false
                // LocalDate.toString 即 yyyy-MM-dd。
                viewModel.onBirthdayChange(date.toString())
            },
        )
    }

    // Confirming leaves through onBack without saving. Dismissing or tapping outside only closes
    // the dialog and keeps the draft.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            text = { Text(text = ProfileInfoUnsavedExitMessage, fontSize = 17.sp, color = ProfilePrimary) },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog = false
                    onBack()
                }) {
                    Text(text = ProfileInfoUnsavedExitConfirmText, color = ProfileSecondary, fontSize = 17.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) {
                    Text(text = ProfileInfoUnsavedExitStayText, color = ProfileOrange, fontSize = 17.sp)
                }
            },
            containerColor = Color.White,
        )
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileInfoForm(
    uiState: ProfileInfoUiState,
    viewModel: ProfileInfoViewModel,
    onBirthdayClick: () -> Unit,
) {
    val draft = uiState.draft
    // Every editable field and chip uses this flag, so the draft cannot be changed while a load or
    // save is running.
    val enabled = !uiState.isLoading && !uiState.isSaving
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileFieldLabel("姓名")
        OutlinedTextField(
            value = draft.name,
            onValueChange = viewModel::onNameChange,
            enabled = enabled,
            singleLine = true,
            placeholder = { Text("请输入姓名") },
            modifier = Modifier.fillMaxWidth(),
        )

        ProfileFieldLabel("生日")
        // A blank birthday shows the placeholder in the secondary colour. Otherwise the stored
        // string is passed through formatProfileInfoBirthday for display only, and the draft keeps
        // the form the picker wrote.
        ProfileValueBox(
            text = draft.birthday.takeIf { it.isNotBlank() }?.let(::formatProfileInfoBirthday) ?: "请选择生日",
            isPlaceholder = draft.birthday.isBlank(),
            enabled = enabled,
            onClick = onBirthdayClick,
        )

        ProfileFieldLabel("性别")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Sex is stored as an int code: 1 selects 男 and 2 selects 女. Any other value, such as
            // an unset draft, leaves both chips unselected.
            ProfileChip(text = "男", selected = draft.sex == 1, enabled = enabled) { viewModel.onSexChange(1) }
            ProfileChip(text = "女", selected = draft.sex == 2, enabled = enabled) { viewModel.onSexChange(2) }
        }

        ProfileFieldLabel("所属社区")
        // The whole option object goes to onCommunityChange, which decides what enters the draft.
        // The box only shows draft.community.
        ProfileCommunityDropdown(
            community = draft.community,
            options = uiState.institutionOptions,
            enabled = enabled,
            onSelect = viewModel::onCommunityChange,
        )

        // With no categories loaded, the whole interest block, label included, is skipped.
        if (uiState.interestCategories.isNotEmpty()) {
            ProfileFieldLabel("兴趣爱好")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                uiState.interestCategories.forEach { category ->
                    val count = selectedProfileInterestCount(category, draft.selectedInterestIds)
                    // Category chips act as tabs: selected marks the current tab, not a choice.
                    // The label adds the count of chosen options, so a category with two picks
                    // reads "name(2)", and zero shows the bare name.
                    ProfileChip(
                        text = if (count > 0) "${category.name}($count)" else category.name,
                        selected = category.id == uiState.selectedInterestCategoryId,
                        enabled = true,
                    ) { viewModel.onInterestCategoryChange(category.id) }
                }
            }
            // Only the current tab's options are listed. If selectedInterestCategoryId matches no
            // category, the second row stays empty.
            val currentCategory = uiState.interestCategories
                .firstOrNull { it.id == uiState.selectedInterestCategoryId }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Toggling works by option id on one selection set shared by all categories, so
                // switching tabs keeps earlier picks.
                currentCategory?.options?.forEach { option ->
                    ProfileChip(
                        text = option.name,
                        selected = option.id in draft.selectedInterestIds,
                        enabled = enabled,
                        showCheck = true,
                    ) { viewModel.onInterestOptionToggle(option.id) }
                }
            }
        }

        ProfileFieldLabel("既往病史")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Medical history is multi-select by id, like the interests, but all options are shown
            // at once.
            uiState.medicalHistoryOptions.forEach { option ->
                ProfileChip(
                    text = option.displayName,
                    selected = option.id in draft.selectedMedicalHistoryIds,
                    enabled = enabled,
                    showCheck = true,
                ) { viewModel.onMedicalHistoryToggle(option.id) }
            }
        }
        // The free-text field shows only while the "other" option is selected. Hiding it does not
        // clear draft.otherMedicalHistory here.
        if (ProfileOtherMedicalHistoryOptionId in draft.selectedMedicalHistoryIds) {
            // The supporting counter only displays length/50. This field does not cut input
            // itself; any limit is up to onOtherMedicalHistoryChange.
            OutlinedTextField(
                value = draft.otherMedicalHistory,
                onValueChange = viewModel::onOtherMedicalHistoryChange,
                enabled = enabled,
                placeholder = { Text("请填写其他病史，多个用顿号分隔") },
                supportingText = { Text("${draft.otherMedicalHistory.length}/50") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun ProfileFieldLabel(text: String) {
    Text(text = text, color = ProfilePrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun ProfileValueBox(
    text: String,
    isPlaceholder: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the ripple inside the rounded corners. When disabled, taps
    // are ignored but the look does not change.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ProfileOptionHeight)
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, ProfileSecondary, RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = if (isPlaceholder) ProfileSecondary else ProfilePrimary,
            fontSize = 17.sp,
        )
    }
}

/**
 * 社区下拉列表，最多同时显示 ProfileCommunityDropdownMaxVisibleCount 项，其余滚动查看。
 */
@Composable
private fun ProfileCommunityDropdown(
    community: String,
    options: List<ProfileInstitutionOption>,
    enabled: Boolean,
    onSelect: (ProfileInstitutionOption) -> Unit,
) {
    // The open state belongs to this dropdown instance and starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The box opens the menu only when the form is enabled and at least one option exists, so
        // an empty list cannot open an empty menu.
        ProfileValueBox(
            text = community.ifBlank { "请选择所属社区" },
            isPlaceholder = community.isBlank(),
            enabled = enabled && options.isNotEmpty(),
            onClick = { expanded = true },
        )
        // The menu is anchored to the Box. Its height is capped by the visible count, and further
        // options scroll.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = ProfileOptionHeight * visibleProfileCommunityCount(options)),
        ) {
            // Picking an option closes the menu first, then reports the choice.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(text = option.name, fontSize = 17.sp) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}

@Composable
private fun ProfileChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    showCheck: Boolean = false,
    onClick: () -> Unit,
) {
    // Unselected chips get a transparent border of the same width, so toggling a chip does not
    // change its size or move the FlowRow.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) ProfileOrangeLight else ProfileBackground)
            .border(1.dp, if (selected) ProfileOrange else Color.Transparent, RoundedCornerShape(20.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon shows only on multi-select chips (showCheck) that are selected. Sex and
        // category chips never show it.
        if (showCheck && selected) {
            Image(
                painter = painterResource(R.drawable.profile_interest_checked),
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .padding(end = 2.dp),
            )
        }
        Text(
            text = text,
            color = if (selected) ProfileOrange else ProfilePrimary,
            fontSize = 16.sp,
        )
    }
}
