/*
 * Shows a full-screen reminder over the lock screen and repeats each reminder's spoken text until
 * the user confirms it. Alerts arrive through onCreate or onNewIntent and pass through
 * enqueueAlert into ReminderAlertQueue, and whatever the queue returns becomes currentAlert.
 * loadCurrentDetail then runs one coroutine that fetches the server detail, checks that the
 * reminder is still due and loops text-to-speech, falling back to a looping ringtone when anything
 * fails. finishReminder closes the current alert, moves to the next queued one, or ends the
 * activity when none is left. ReminderManager is told about every alert that opens and closes, and
 * the queue is saved as JSON across recreation.
 */
package com.brinobex.elderly.general.reminder

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.LifecycleResumeEffect
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.blankj.utilcode.util.GsonUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.api.ReminderApi
import com.brinobex.elderly.general.api.ServerReminder
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import com.brinobex.elderly.general.voice.TTSManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Must run on the main thread. Compose state, the coroutine and the MediaPlayer listeners all
 * touch these fields without locking.
 */
class ReminderActivity : ComponentActivity() {
    /**
     * enqueue returns the alert to display, and acknowledgeCurrent returns the next alert or null.
     * snapshot is what gets persisted and what gets closed on destroy.
     */
    private val alertQueue = ReminderAlertQueue()
    /**
     * Identity token passed as the owner to speakReminder and cancelReminder, so this activity's
     * cancels are keyed to its own reminder playback.
     */
    private val playbackOwner = Any()
    private var currentAlert by mutableStateOf<ReminderAlert?>(null)
    /**
     * Null while loading or after a reset. When set, the page prefers it over the intent's
     * contents, time and repeat.
     */
    private var detail by mutableStateOf<ServerReminder?>(null)
    /**
     * The single playback loop. It is cancelled before a new one starts, so two alerts never speak
     * at once from here.
     */
    private var detailJob: Job? = null
    private var detailMessage by mutableStateOf("")
    /**
     * Non-null from the moment a ringtone is requested until it is stopped. The listeners compare
     * against it by identity.
     */
    private var alarmPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureReminderWindow()
        // Stops any speech already in progress before this reminder takes over the audio.
        TTSManager.cancel()
        // A missing or unparsable saved queue becomes an empty list, and the launch intent is then
        // used instead.
        val restoredAlerts = savedInstanceState?.getString(STATE_QUEUE)
            ?.let { runCatching { GsonUtils.fromJson(it, Array<ReminderAlert>::class.java).toList() }.getOrNull() }
            .orEmpty()
        // Only a fresh start reads the intent. When the queue was restored, the intent's alert is
        // assumed to be inside it, so reading it again would duplicate it.
        if (restoredAlerts.isEmpty()) {
            enqueueAlert(intent)
        } else {
            // Each restored alert is re-registered as opened. currentAlert ends up as whatever the
            // last enqueue returns.
            restoredAlerts.forEach { alert ->
                ReminderManager.onAlertOpened(alert.owner, alert.reminderId)
                currentAlert = alertQueue.enqueue(alert)
            }
            // Detail is loaded once, after the whole queue is rebuilt, rather than once per
            // restored alert.
            loadCurrentDetail()
        }
        setContent {
            ElderlyGeneralTheme {
                // Passing false leaves this handler disabled, so system back is not routed to
                // finishReminder.
                BackHandler(false, ::finishReminder)
                val alert = currentAlert
                if (alert != null) {
                    // Keyed on the alert and saved with the instance, so the shown event fires
                    // once per alert even across resumes and recreation.
                    val shownReported = rememberSaveable(alert) { mutableStateOf(false) }
                    LifecycleResumeEffect(alert) {
                        if (!shownReported.value) {
                            shownReported.value = true
                            UmengEvents.report(UmengEvents.Event.ReminderAlertShown)
                            if (alert.fromNotification) {
                                UmengEvents.report(
                                    UmengEvents.Event.PushTargetArrive,
                                    "target" to "reminder",
                                )
                            }
                        }
                        onPauseOrDispose {}
                    }
                    // A null owner becomes an empty string for schedule conversion.
                    val scheduledDetail = detail?.toScheduledReminder(alert.owner ?: "")
                    // The image uses fullbodyImage unless it is blank, and otherwise imgFile.
                    // Before the detail loads it is null.
                    ReminderPage(
                        contents = detail?.let { listOf(it.content) } ?: alert.contents,
                        time = scheduledDetail?.time?.takeIf { it.isNotBlank() } ?: alert.time,
                        repeat = scheduledDetail?.repeatLabel ?: alert.repeat,
                        fullbodyImage = detail?.let { it.fullbodyImage?.takeIf { img -> img.isNotBlank() } ?: it.imgFile },
                        loadingMessage = detailMessage,
                        onConfirm = ::confirmReminder,
                    )
                }
            }
        }
    }

    /**
     * statusBarColor, navigationBarColor and the lock-screen window flags are deprecated on newer
     * APIs.
     */
    @Suppress("DEPRECATION")
    private fun configureReminderWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // API 27+ has activity-level methods for this. The flags below are added on every version
        // so older devices are covered too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest delivery through SINGLE_TOP or CLEAR_TOP.
        setIntent(intent)
        enqueueAlert(intent)
    }

    override fun onDestroy() {
        detailJob?.cancel()
        stopAlertSound()
        // On a configuration change the queue is saved and re-opened in onCreate, so the alerts
        // are not closed here.
        if (!isChangingConfigurations) {
            alertQueue.snapshot().forEach { alert ->
                ReminderManager.onAlertClosed(alert.owner, alert.reminderId)
            }
        }
        super.onDestroy()
    }

    /**
     * Every queued alert, not only the current one, is serialised so a recreated activity resumes
     * the same backlog.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(
            STATE_QUEUE,
            GsonUtils.toJson(alertQueue.snapshot()),
        )
        super.onSaveInstanceState(outState)
    }

    private fun enqueueAlert(intent: Intent) {
        // Blank entries become the default label, and an empty or missing list becomes a single
        // default. For example, ["", "pill"] becomes [default, "pill"].
        val alert = ReminderAlert(
            contents = intent.getStringArrayListExtra(EXTRA_CONTENTS)
                ?.map { it.ifBlank { "闹钟提醒" } }
                ?.ifEmpty { null }
                ?: listOf("闹钟提醒"),
            time = intent.getStringExtra(EXTRA_TIME).orEmpty(),
            repeat = intent.getStringExtra(EXTRA_REPEAT).orEmpty(),
            pageTitle = intent.getStringExtra(EXTRA_PAGE_TITLE).orEmpty().ifBlank { "闹钟提醒" },
            reminderId = intent.getLongExtra(EXTRA_ID, -1).takeIf { it > 0 },
            owner = intent.getStringExtra(EXTRA_OWNER),
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false),
            detail = intent.getStringExtra(EXTRA_DETAIL)
                ?.let { runCatching { GsonUtils.fromJson(it, ServerReminder::class.java) }.getOrNull() },
        )
        // Detail loading starts only when nothing was on screen. Otherwise the running loop keeps
        // serving the current alert and the new one waits in the queue.
        val hadCurrent = currentAlert != null
        ReminderManager.onAlertOpened(alert.owner, alert.reminderId)
        currentAlert = alertQueue.enqueue(alert)
        if (!hadCurrent) loadCurrentDetail()
        logI("收到闹钟提醒，待处理=${alertQueue.pendingCount()}", "ReminderActivity")
    }

    /**
     * Resets sound and page state before every switch, so an old alert's detail or message never
     * shows under a new one.
     */
    private fun loadCurrentDetail() {
        detailJob?.cancel()
        stopAlertSound()
        detail = null
        detailMessage = "正在加载提醒详情"
        val alert = currentAlert ?: return
        val reminderId = alert.reminderId ?: run {
            // Without an id there is no detail to fetch, so the intent contents stay and the
            // ringtone plays.
            detailMessage = ""
            startAlarmRingtone()
            return
        }
        detailJob = lifecycleScope.launch {
            // Detail carried in the intent is used once on the first pass. Every retry fetches a
            // fresh copy from the server.
            var pendingDetail = alert.detail
            // Repeats the spoken reminder until the alert is closed; failures fall back to the ringtone and retry.
            while (isActive) {
                // Checked on every outer pass, so logging out or switching user ends the reminder
                // instead of reading it to another account.
                if (!AppConfig.isLogin || alert.owner != AppConfig.userId) {
                    finishReminder()
                    return@launch
                }
                try {
                    val serverReminder = pendingDetail ?: ReminderApi.getDetail(reminderId)
                    pendingDetail = null
                    // Checked again because the network fetch suspends and the login state may
                    // have changed meanwhile.
                    if (alert.owner != AppConfig.userId || !AppConfig.isLogin) {
                        finishReminder()
                        return@launch
                    }
                    val scheduled = serverReminder.toScheduledReminder(alert.owner ?: "")
                    // Reminds only when the ids match and status is not 3. Status 2 also needs
                    // isDue at the current time, and any other status reminds.
                    val shouldRemind = serverReminder.id == reminderId &&
                        serverReminder.status != 3 &&
                        (serverReminder.status != 2 ||
                            scheduled.isDue(System.currentTimeMillis()))
                    if (!shouldRemind) {
                        // A reminder that no longer applies triggers a sync and moves on to the
                        // next alert.
                        ReminderManager.requestSync(this@ReminderActivity)
                        finishReminder()
                        return@launch
                    }
                    detail = serverReminder
                    detailMessage = ""
                    // broadcastText wins unless it is blank, and then content is spoken.
                    val content = serverReminder.broadcastText?.takeIf { it.isNotBlank() }
                        ?: serverReminder.content
                    TTSManager.init(
                        this@ReminderActivity,
                        serverReminder.voiceType,
                        serverReminder.platform,
                    )
                    // Each pass speaks once, waits for completion, then pauses one second. This
                    // repeats until the job is cancelled or a failure breaks to the outer loop,
                    // which refetches.
                    while (isActive) {
                        if (!AppConfig.isLogin || alert.owner != AppConfig.userId) {
                            finishReminder()
                            return@launch
                        }
                        // A fresh deferred per utterance, so a late callback from an earlier
                        // utterance cannot complete the current wait.
                        val completed = CompletableDeferred<Unit>()
                        val started = TTSManager.speakReminder(
                            owner = playbackOwner,
                            text = content,
                            voiceType = serverReminder.voiceType,
                            param = serverReminder.param,
                            voiceId = serverReminder.voiceId,
                            platform = serverReminder.platform,
                            onComplete = { completed.complete(Unit) },
                        )
                        // On failure the ringtone plays for at least 5 s, then the outer loop
                        // retries from a fresh fetch.
                        if (!started) {
                            detailMessage = "提醒语音暂不可用，正在重试，请查看提醒内容"
                            logE(
                                "提醒语音启动失败：id=$reminderId，voiceType=${serverReminder.voiceType}，" +
                                    "platform=${serverReminder.platform}，hasParam=${!serverReminder.param.isNullOrBlank()}，" +
                                    "hasVoiceId=${!serverReminder.voiceId.isNullOrBlank()}，textLength=${content.length}",
                                "ReminderActivity",
                            )
                            startAlarmRingtone()
                            delay(5_000)
                            break
                        }
                        detailMessage = ""
                        // The ringtone from an earlier failure stops as soon as speech starts.
                        stopAlarmRingtone()
                        // withTimeoutOrNull gives null after 180 000 ms (3 minutes) without the
                        // completion callback.
                        val finished = withTimeoutOrNull(180_000) { completed.await() } != null
                        // Cancelled after every utterance, finished or timed out, so a stuck
                        // engine doesn't overlap the next try.
                        TTSManager.cancelReminder(playbackOwner)
                        if (!finished) {
                            detailMessage = "提醒语音播放超时，正在重试"
                            logE("提醒语音播放超时：id=$reminderId", "ReminderActivity")
                            startAlarmRingtone()
                            delay(5_000)
                            break
                        }
                        delay(1_000)
                    }
                } catch (exception: CancellationException) {
                    // Rethrown so that cancel() ends the loop instead of being caught below as a
                    // failure and retried.
                    throw exception
                } catch (exception: Exception) {
                    // A 404 means the reminder is gone, so it syncs and moves on rather than
                    // retrying.
                    if (AuthErrorMapper.errorCode(exception) == "404") {
                        ReminderManager.requestSync(this@ReminderActivity)
                        finishReminder()
                        return@launch
                    }
                    TTSManager.cancelReminder(playbackOwner)
                    logE(
                        "提醒详情或语音播放失败：id=$reminderId，${exception.message}",
                        "ReminderActivity",
                    )
                    // Any other error keeps the alert alive: the ringtone plays and the outer loop
                    // retries after 5 s.
                    detailMessage = "提醒详情加载失败，正在重试"
                    startAlarmRingtone()
                    delay(5_000)
                }
            }
        }
    }

    private fun confirmReminder() {
        // Ignores taps after the last alert has already called finish.
        if (isFinishing) return
        currentAlert?.let {
            UmengEvents.report(UmengEvents.Event.ReminderConfirm)
            // A null id sends an empty list.
            ReminderManager.syncPushTasks(this, listOfNotNull(it.reminderId), it.owner)
        }
        finishReminder()
    }

    private fun finishReminder() {
        // The loop is cancelled before the queue advances, so it can't write detail or sound state
        // for the next alert.
        detailJob?.cancel()
        stopAlertSound()
        currentAlert?.let { ReminderManager.onAlertClosed(it.owner, it.reminderId) }
        // The next alert's detail loop is started by loadCurrentDetail. When the queue is empty,
        // the activity closes.
        val nextAlert = alertQueue.acknowledgeCurrent()
        if (nextAlert != null) {
            currentAlert = nextAlert
            loadCurrentDetail()
            logI("切换到下一条闹钟提醒，剩余=${alertQueue.pendingCount()}", "ReminderActivity")
        } else {
            stopAlertSound()
            finish()
        }
    }

    private fun startAlarmRingtone() {
        // Idempotent: repeated failures keep one looping player rather than stacking several.
        if (alarmPlayer != null) return
        val player = MediaPlayer().apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            isLooping = true
            setVolume(1f, 1f)
            // Start happens only if this player is still current. A stop during async prepare has
            // already cleared the field.
            setOnPreparedListener { prepared ->
                if (alarmPlayer === prepared) prepared.start()
            }
            setOnErrorListener { failedPlayer, what, extra ->
                logE("闹钟铃声播放失败：what=$what, extra=$extra", "ReminderActivity")
                if (alarmPlayer === failedPlayer) stopAlarmRingtone()
                // Returning true marks the error as handled.
                true
            }
        }
        alarmPlayer = player
        try {
            resources.openRawResourceFd(R.raw.alarm_ringtone).use { descriptor ->
                player.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
            }
            player.prepareAsync()
        } catch (error: Throwable) {
            logE("闹钟铃声初始化失败：${error.message}", "ReminderActivity")
            // Releases the half-set-up player and clears the field so a later failure can try
            // again.
            stopAlarmRingtone()
        }
    }

    private fun stopAlertSound() {
        TTSManager.cancelReminder(playbackOwner)
        stopAlarmRingtone()
    }

    private fun stopAlarmRingtone() {
        val player = alarmPlayer ?: return
        // Cleared first, so the prepared and error listeners see a different player and do
        // nothing.
        alarmPlayer = null
        // stop can throw if the player never reached a prepared state, but release is still
        // reached.
        runCatching { player.stop() }
        player.release()
    }

    companion object {
        private const val EXTRA_CONTENTS = "reminder_contents"
        private const val EXTRA_TIME = "reminder_time"
        private const val EXTRA_REPEAT = "reminder_repeat"
        private const val EXTRA_PAGE_TITLE = "reminder_page_title"
        private const val EXTRA_ID = "reminder_id"
        private const val EXTRA_OWNER = "reminder_owner"
        private const val EXTRA_DETAIL = "reminder_detail"
        private const val EXTRA_FROM_NOTIFICATION = "reminder_from_notification"
        private const val STATE_QUEUE = "reminder_alert_queue"

        /**
         * Builds the launch intent. A null reminderId is left out, and enqueueAlert then treats
         * the alert as having no id.
         */
        fun intent(
            context: Context,
            contents: List<String>,
            time: String,
            repeat: String,
            reminderId: Long? = null,
            owner: String? = null,
            detail: ServerReminder? = null,
            fromNotification: Boolean = false,
        ): Intent =
            Intent(context, ReminderActivity::class.java).apply {
                putStringArrayListExtra(EXTRA_CONTENTS, ArrayList(contents.map { content ->
                    content.ifBlank { "闹钟提醒" }
                }))
                reminderId?.let { putExtra(EXTRA_ID, it) }
                putExtra(EXTRA_OWNER, owner)
                detail?.let { putExtra(EXTRA_DETAIL, GsonUtils.toJson(it)) }
                putExtra(EXTRA_TIME, time)
                putExtra(EXTRA_REPEAT, repeat)
                putExtra(EXTRA_PAGE_TITLE, "闹钟提醒")
                putExtra(EXTRA_FROM_NOTIFICATION, fromNotification)
                // NEW_TASK allows a start from a non-activity context. SINGLE_TOP with CLEAR_TOP
                // routes later reminders to a running instance's onNewIntent, where they are
                // queued.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
            }
    }
}
