/*
 * Asks for the camera permission once when the route first composes, then opens a portrait scanner
 * that reads only QR codes. A null or blank scan result shows the cancel toast and ends the flow
 * through onScanFinished. Any other result goes to onChannelCodeReady as is. A denied permission
 * also ends the flow. The isScannerOpen flag stops a second scanner from opening while one is
 * still active.
 */
package com.brinobex.elderly.general.ui.channelcode

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource

import cn.velravel.common.kt.logD

import com.blankj.utilcode.util.ToastUtils
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.ui.scan.PortraitCaptureActivity

private const val CHANNEL_CODE_LOG_TAG = "ChannelCode"

@Composable
fun ChannelCodeScanRoute(
    onScanFinished: () -> Unit,
    onChannelCodeReady: (String) -> Unit
) {
    // Both strings are read here during composition because the result callback and the options
    // builder run outside composition, where stringResource cannot be called.
    val promptText = stringResource(R.string.scan_qr_prompt)
    val canceledText = stringResource(R.string.scan_qr_canceled)
    val isScannerOpen = remember { mutableStateOf(false) }
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        isScannerOpen.value = false
        val rawContent = result.contents
        logD("扫码器返回：raw=${rawContent.orEmpty()}", tag = CHANNEL_CODE_LOG_TAG)
        // ScanContract gives null contents when the user leaves the scanner without a result, so
        // cancelling and a blank read are handled the same way.
        if (rawContent.isNullOrBlank()) {
            logD("扫码器返回为空，结束扫码页", tag = CHANNEL_CODE_LOG_TAG)
            ToastUtils.showShort(canceledText)
            onScanFinished()
            return@rememberLauncherForActivityResult
        }
        // The scanned text is passed on without trimming or any check of its format.
        onChannelCodeReady(rawContent)
    }
    // The lambda is rebuilt only when the prompt or the launcher changes, so the requester gets a
    // stable onGranted callback.
    val launchScanner = remember(promptText, scanLauncher) {
        {
            if (!isScannerOpen.value) {
                isScannerOpen.value = true
                scanLauncher.launch(createChannelCodeScanOptions(promptText))
            }
        }
    }
    val cameraPermissionRequester = PermissionUtils.rememberRequester(
        permission = AppPermission.ScanCamera,
        onGranted = launchScanner,
        onDenied = onScanFinished
    )
    // Keying on Unit makes the permission request run once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        cameraPermissionRequester.request()
    }
}

/**
 * Beep and barcode image capture are turned off, so the result carries only the decoded text.
 */
private fun createChannelCodeScanOptions(promptText: String): ScanOptions {
    return ScanOptions()
        .setCaptureActivity(PortraitCaptureActivity::class.java)
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt(promptText)
        .setBeepEnabled(false)
        .setBarcodeImageEnabled(false)
}
