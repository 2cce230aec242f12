/*
 * Runs the whole in-app update flow as one state machine held in a single MutableStateFlow that
 * screens observe through uiState. checkForUpdate moves Idle, sometimes through Checking, to
 * Available or back to Idle. startDownload then moves through Downloading to Downloaded or Failed,
 * and installDownloadedApk moves Downloaded through Installing to Idle, back to Downloaded, or to
 * Failed. A new check starts only from Idle, so a shown dialog must be dismissed or finished
 * before another check can run.
 */
package com.brinobex.elderly.general.ui.appupdate

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * APP 升级流程统一入口。
 *
 * 这里作为 UI 层单例，负责检查更新、状态流转和下载安装。
 * 页面只需要调用检查或展示逻辑，业务状态都集中在这里。
 */
object AppUpdateManager {
    /**
     * Main.immediate applies state changes made on the main thread without re-dispatching, and
     * SupervisorJob keeps one failed launch from cancelling the scope for later flows.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _uiState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)

    /** 当前升级弹窗与进度对应的 UI 状态。 */
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /** 升级信息的数据来源，默认使用远程接口。 */
    var dataSource: AppUpdateDataSource = AppUpdateRemoteDataSource

    /**
     * 发起检查更新。
     *
     * - delayMillis: 首页自动检查需要等页面稳定后再发起。
     */
    fun checkForUpdate(context: Context, source: AppUpdateCheckSource, delayMillis: Long = 0L) {
        if (!canStartCheck()) return
        scope.launch {
            if (delayMillis > 0L) delay(delayMillis)
            // The state is checked again after the delay because another check or dialog may have
            // left Idle while this coroutine waited.
            if (!canStartCheck()) return@launch

            val today = AppUpdateReminderStore.todayDate()
            val lastHomeDialogDate = AppUpdateReminderStore.getLastHomeDialogDate()
            // 首页自动检查同一天只提示一次，避免用户每次回首页都被打扰。
            if (AppUpdatePolicy.shouldSkipHomeAutoRequest(today, lastHomeDialogDate, source)) return@launch

            if (source == AppUpdateCheckSource.SettingsManual) {
                // 设置页是用户主动行为，需要明确进入“检查中”状态。
                _uiState.value = AppUpdateUiState.Checking
            }
            // AppUtils reads the installed version code, which the policy compares with the
            // fetched version code.
            val currentVersionCode = AppUtils.getAppVersionCode()
            // A failed fetch becomes null, not an exception, so evaluate still runs and decides
            // the reason shown to manual checks.
            val updateInfo = runCatching { withContext(Dispatchers.IO) { dataSource.fetchUpdateInfo() } }
                .onFailure {
                    // 网络失败不影响普通首页，只在手动检查时提示用户。
                    if (source == AppUpdateCheckSource.SettingsManual) {
                        ToastUtils.showShort("检查更新失败，请稍后再试")
                    }
                }
                .getOrNull()

            val decision = AppUpdatePolicy.evaluate(currentVersionCode, updateInfo, today, lastHomeDialogDate, source)
            // This also clears Checking, so a manual check that finds nothing returns to Idle
            // before its toast is shown.
            if (!decision.shouldShowDialog || updateInfo == null) {
                _uiState.value = AppUpdateUiState.Idle
                showManualCheckResult(source, decision)
                return@launch
            }

            // Only automatic home checks record today's date, so manual checks never use up the
            // once-per-day home prompt.
            if (source == AppUpdateCheckSource.HomeAuto) {
                AppUpdateReminderStore.markHomeDialogShown(today)
            }
            _uiState.value = AppUpdateUiState.Available(updateInfo, decision.forceUpdate)
        }
    }

    /** 启动 APK 下载，并把进度同步到 UI 状态。 */
    fun startDownload(context: Context, info: AppUpdateInfo, forceUpdate: Boolean) {
        // This guard runs before launch and covers only Downloading, so a second tap during a
        // download is ignored.
        if (_uiState.value is AppUpdateUiState.Downloading) return
        scope.launch {
            // Emitting 0 right away shows the progress UI before the downloader's first progress
            // callback.
            updateDownloading(info, forceUpdate, 0)
            runCatching {
                AppUpdateDownloader.downloadApk(
                    context = context.applicationContext,
                    info = info
                ) { progress ->
                    updateDownloading(info, forceUpdate, progress)
                }
            }.onSuccess { apkFile ->
                _uiState.value = AppUpdateUiState.Downloaded(info, forceUpdate, apkFile)
            }.onFailure { throwable ->
                Log.e(AppUpdateLogTag, "APK 下载失败：${info.apkUrl}", throwable)
                updateFailed(info, forceUpdate, AppUpdateDownloadFailedMessage)
            }
        }
    }

    /** 调起系统安装器；需要未知来源权限时保留下载结果，避免重复下载。 */
    fun installDownloadedApk(context: Context) {
        val downloaded = _uiState.value as? AppUpdateUiState.Downloaded ?: return
        // 安装器启动前先进入安装中，避免用户返回后看到旧弹窗造成重复下载。
        _uiState.value = AppUpdateUiState.Installing(downloaded.info, downloaded.forceUpdate, downloaded.apkFile)
        // The apk file comes from the captured Downloaded state, not from a new download.
        when (ApkInstallHelper.install(context, downloaded.apkFile)) {
            ApkInstallResult.Started -> {
                // A forced update stays in Installing, so its blocking dialog remains if the user
                // returns without installing.
                if (!downloaded.forceUpdate) {
                    _uiState.value = AppUpdateUiState.Idle
                }
                ToastUtils.showShort("请按系统提示完成安装")
            }

            ApkInstallResult.NeedInstallPermission -> {
                // Restoring the same Downloaded value lets a later call reinstall the existing
                // file after permission is granted.
                _uiState.value = downloaded
                ToastUtils.showShort("请先允许安装未知来源应用")
            }

            ApkInstallResult.FileMissing -> updateFailed(downloaded.info, downloaded.forceUpdate, "安装包不存在，请重新下载")
            ApkInstallResult.Failed -> updateFailed(downloaded.info, downloaded.forceUpdate, "启动安装失败，请稍后再试")
        }
    }

    /** 普通更新可关闭；强制更新或下载中不允许关闭弹窗。 */
    fun dismissDialog(): Boolean {
        val current = _uiState.value
        // Idle returns true and stays Idle, and a non-forced Installing or Failed state can be
        // closed.
        if (current.getForceUpdate() || current is AppUpdateUiState.Downloading) return false
        _uiState.value = AppUpdateUiState.Idle
        return true
    }

    /** 已存在更新流程时不启动新检查，避免并发弹窗。 */
    private fun canStartCheck(): Boolean = _uiState.value == AppUpdateUiState.Idle

    /** 下载进度更新。 */
    private fun updateDownloading(info: AppUpdateInfo, forceUpdate: Boolean, progress: Int) {
        _uiState.value = AppUpdateUiState.Downloading(info, forceUpdate, progress)
    }

    /** 下载或安装失败都进入失败态，普通更新允许关闭，强制更新保持阻断。 */
    private fun updateFailed(info: AppUpdateInfo, forceUpdate: Boolean, message: String) {
        _uiState.value = AppUpdateUiState.Failed(info, forceUpdate, message)
    }

    /** 手动检查没有弹窗时给出明确反馈，避免看起来像按钮没有响应。 */
    private fun showManualCheckResult(source: AppUpdateCheckSource, decision: AppUpdateDecision) {
        if (source != AppUpdateCheckSource.SettingsManual) return
        // The other reasons need no toast here because they either produced a dialog or came from
        // an automatic check.
        when (decision.reason) {
            AppUpdateDecisionReason.NoUpdate -> ToastUtils.showShort("当前已是最新版本")
            AppUpdateDecisionReason.InvalidUpdateInfo -> ToastUtils.showShort("当前暂无版本更新信息")
            AppUpdateDecisionReason.HomeAlreadyShownToday,
            AppUpdateDecisionReason.UpdateAvailable,
            AppUpdateDecisionReason.ForceUpdate -> Unit
        }
    }
}
