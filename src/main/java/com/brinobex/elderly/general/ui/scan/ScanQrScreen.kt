/*
 * Runs a QR-only scanner behind a camera permission request and turns the scanned text into a
 * ScanAction. ScanQrRoute asks for one scan when it enters composition. ScanQrLauncher asks again
 * each time launchRequest changes to a new positive value. When the scanner returns, the open flag
 * is cleared and handleScanResult does one of three things: it shows a toast and calls
 * onScanFinished, it lets onRawContent take the raw text, or it passes a parsed action to
 * onScanActionReady.
 */
package com.brinobex.elderly.general.ui.scan

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import cn.velravel.common.kt.logD
import com.blankj.utilcode.util.ToastUtils
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.PermissionUtils

private const val SCAN_QR_TAG = "扫一扫"

/** 通用扫码入口：仅负责扫码与结果跳转，不关心业务页面细节。 */
@Composable
fun ScanQrRoute(
    onScanFinished: () -> Unit,
    onScanActionReady: (ScanAction) -> Unit,
) {
    // The constant 1 is positive and never changes, so the effect requests the scanner once each
    // time this route enters composition.
    ScanQrLauncher(
        launchRequest = 1,
        onScanFinished = onScanFinished,
        onScanActionReady = onScanActionReady,
    )
}

/** 扫码器启动入口：调用方决定何时打开扫码界面。 */
@Composable
fun ScanQrLauncher(
    launchRequest: Int,
    onScanFinished: () -> Unit = {},
    onRawContent: (String) -> Boolean = { false },
    onScanActionReady: (ScanAction) -> Unit,
) {
    // Strings are read here because onResult runs outside composition, where stringResource cannot
    // be called.
    val prompt = stringResource(R.string.scan_qr_prompt)
    val invalidMessage = stringResource(R.string.scan_qr_invalid)
    val canceledMessage = stringResource(R.string.scan_qr_canceled)
    // This flag is set before launch and cleared only in onResult, so taps during a scan are
    // ignored.
    var isScannerOpen by remember { mutableStateOf(false) }
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
        onResult = { result ->
            isScannerOpen = false
            handleScanResult(
                content = result.contents,
                invalidMessage = invalidMessage,
                canceledMessage = canceledMessage,
                onScanFinished = onScanFinished,
                onRawContent = onRawContent,
                onScanActionReady = onScanActionReady,
            )
        },
    )

    // 扫码器已打开时不重复启动。
    fun launchScanner() {
        if (isScannerOpen) return
        isScannerOpen = true
        scanLauncher.launch(createQrScanOptions(prompt))
    }

    // 相机权限运行时申请：授权后打开扫码器。
    val cameraPermissionRequester = PermissionUtils.rememberRequester(
        AppPermission.ScanCamera,
        ::launchScanner,
        onScanFinished,
    )

    // Keyed on launchRequest: going from 0 to 1 requests a scan, recomposing with 1 does nothing,
    // and going from 1 to 2 requests again.
    LaunchedEffect(launchRequest) {
        if (launchRequest <= 0) return@LaunchedEffect
        cameraPermissionRequester.request()
    }
}

/** 处理扫码结果：取消或无效时提示并结束扫码。 */
private fun handleScanResult(
    content: String?,
    invalidMessage: String,
    canceledMessage: String,
    onScanFinished: () -> Unit,
    onRawContent: (String) -> Boolean,
    onScanActionReady: (ScanAction) -> Unit,
) {
    // The scan contract gives null contents when the user backs out of the scanner.
    if (content == null) {
        logD("扫码已取消，未拿到二维码内容", SCAN_QR_TAG)
        ToastUtils.showShort(canceledMessage)
        onScanFinished()
        return
    }

    // This runs before parsing and logging, and its default returns false, so the text falls
    // through to parseScanAction.
    if (onRawContent(content)) {
        onScanFinished()
        return
    }

    logD("二维码原始内容：$content", SCAN_QR_TAG)
    val action = parseScanAction(content)
    logD("二维码解析动作：${action ?: "无效"}", SCAN_QR_TAG)
    if (action == null) {
        ToastUtils.showShort(invalidMessage)
        onScanFinished()
        return
    }
    // The success path skips onScanFinished, so ending the flow is left to the action handler.
    onScanActionReady(action)
}

/** 限定只扫二维码，不识别条形码等其他格式。 */
private fun createQrScanOptions(prompt: String): ScanOptions {
    // Opens the scanner in PortraitCaptureActivity, with no beep and no saved barcode image.
    return ScanOptions()
        .setCaptureActivity(PortraitCaptureActivity::class.java)
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt(prompt)
        .setBeepEnabled(false)
        .setBarcodeImageEnabled(false)
}
