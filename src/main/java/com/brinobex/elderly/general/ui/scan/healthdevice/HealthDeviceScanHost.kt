/*
 * Connects a QR scan flow to a health-device view model. One function returns a handler that sends
 * scanned text through dispatchHealthDeviceQr. The other draws the dialog that matches the
 * controller's current phase. The host refreshes the controller on every resume and closes the
 * dialog when canShow turns false. A dialog appears only when dialogVisible is set and the phase
 * is neither Idle nor Checking.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.scan.HealthDeviceDialog
import com.brinobex.elderly.general.ui.scan.HealthDeviceDialogState

@Composable
internal fun rememberHealthDeviceScanHandler(
    viewModel: HealthDeviceScanViewModel,
    launchRequest: Int,
    isOtherScanBusy: Boolean
): (String) -> Boolean {
    // Resolved here because stringResource is composable and cannot be called inside the returned
    // lambda.
    val legacyBusy = stringResource(R.string.health_device_legacy_busy)
    // Keyed on launchRequest, so each new positive value closes any open device dialog, while a
    // value of zero or below leaves it alone.
    LaunchedEffect(launchRequest) {
        if (launchRequest > 0) viewModel.dismissDialog()
    }
    // The keys rebuild the lambda when the busy flag or message changes; otherwise it would keep
    // acting on the old isOtherScanBusy value.
    return remember(viewModel, isOtherScanBusy, legacyBusy) {
        { raw ->
            val wasHandled = dispatchHealthDeviceQr(raw = raw) {
                // While another scan is busy, a device code only shows the toast and never reaches
                // the view model.
                if (isOtherScanBusy) ToastUtils.showShort(legacyBusy) else viewModel.onDeviceScanned(it)
            }
            // A false result from dispatchHealthDeviceQr also closes any open device dialog before
            // being returned to the caller.
            if (!wasHandled) viewModel.dismissDialog()
            wasHandled
        }
    }
}

@Composable
internal fun HealthDeviceScanHost(viewModel: HealthDeviceScanViewModel, canShow: Boolean) {
    val state by viewModel.controller.state.collectAsStateWithLifecycle()
    val visible by viewModel.dialogVisible.collectAsStateWithLifecycle()
    // Calls controller.onResume each time the lifecycle resumes; pausing or disposal does nothing.
    LifecycleResumeEffect(viewModel) {
        viewModel.controller.onResume()
        onPauseOrDispose {}
    }
    LaunchedEffect(canShow) { if (!canShow) viewModel.dismissDialog() }
    // Returning here draws nothing, so hidden, idle and checking states share one exit.
    if (!canShow || !visible || state.phase in listOf(HealthDevicePhase.Idle, HealthDevicePhase.Checking)) return
    when (state.phase) {
        // Busy maps to the InUse dialog state and the other two map to Confirm; the last argument
        // is true only for Occupying.
        HealthDevicePhase.Confirm, HealthDevicePhase.Busy, HealthDevicePhase.Occupying ->
            HealthDeviceDialog(
                if (state.phase == HealthDevicePhase.Busy) HealthDeviceDialogState.InUse else HealthDeviceDialogState.Confirm,
                deviceName(state.deviceType), viewModel.controller::confirm, viewModel::dismissDialog, state.phase == HealthDevicePhase.Occupying
            )
        else -> AlertDialog(
            onDismissRequest = viewModel::dismissDialog,
            confirmButton = {
                TextButton(viewModel::dismissDialog) { Text(stringResource(R.string.health_device_acknowledge)) }
            },
            dismissButton = {
                if (state.phase == HealthDevicePhase.Failed && state.qrCode.isNotBlank()) {
                    // Retrying resubmits the stored qrCode, and the button is offered only in the
                    // Failed phase with a non-blank code.
                    TextButton({ viewModel.onDeviceScanned(state.qrCode) }) {
                        Text(stringResource(R.string.health_device_retry_query))
                    }
                }
            },
            title = {
                Text(
                    stringResource(
                        if (state.phase == HealthDevicePhase.Uncertain) R.string.health_device_uncertain_title
                        else R.string.health_device_failed_title
                    ),
                    fontSize = 18.sp
                )
            },
            text = { Text(deviceIssueMessage(state), fontSize = 14.sp, lineHeight = 22.sp) }
        )
    }
}

@Composable
private fun deviceName(type: Int?) = stringResource(
    when (type) {
        // Types 1, 2 and 3 pick specific names; null or any other value falls back to the generic
        // name.
        1 -> R.string.health_device_name_pressure
        2 -> R.string.health_device_name_glucose
        3 -> R.string.health_device_name_scale
        else -> R.string.health_device_name_generic
    }
)

/**
 * A non-blank server message always wins; otherwise the issue picks the resource, and any unlisted
 * issue shows the invalid-response text.
 */
@Composable
private fun deviceIssueMessage(state: HealthDeviceState) = state.serverMessage?.takeIf { it.isNotBlank() }
    ?: stringResource(
        when (state.issue) {
            HealthDeviceIssue.LoginRequired -> R.string.health_device_login_required
            HealthDeviceIssue.QueryFailed -> R.string.health_device_query_failed
            HealthDeviceIssue.ScanFailed -> R.string.health_device_scan_failed
            HealthDeviceIssue.OccupationUnknown -> R.string.health_device_uncertain_message
            else -> R.string.health_device_invalid_response
        }
    )
