/*
 * Keeps a per-user list of server-defined reminders and opens ReminderActivity when one comes due.
 * The list and the set of already-fired occurrence keys are loaded once from SharedPreferences,
 * replaced per owner by server snapshots, and written back after each change. startTaskScheduler
 * starts a one-second main-thread loop that syncs on login, on account change or every five
 * minutes, then checks due tasks. Notification taps take a separate path that fetches the server
 * detail first. All paths share state under `lock` and go through `deliveryGate` so that one
 * reminder is not shown twice.
 */
package com.brinobex.elderly.general.reminder

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import cn.velravel.common.kt.logE
import com.blankj.utilcode.util.GsonUtils
import com.brinobex.elderly.general.api.ReminderApi
import com.brinobex.elderly.general.api.ServerReminder
import com.brinobex.elderly.general.api.fetchReminderSnapshot
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.app.UmengEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared process-wide state, so every caller sees the same tasks, fired keys and poll job.
 */
object ReminderManager {

    private const val PREFS_NAME = "server_reminders_v6"
    private const val KEY_REMINDERS = "scheduled_reminders"
    private const val KEY_FIRED = "fired_occurrences"
    /**
     * Five minutes between periodic server syncs.
     */
    private const val SYNC_INTERVAL_MS = 300_000L
    /**
     * Guards tasks, fired, deliveryGate, notificationLoads and the poll timestamps, which are
     * reached from coroutines and from ReminderActivity callbacks.
     */
    private val lock = Any()
    /**
     * A separate Mutex is needed because the sync suspends on the network call, and a JVM monitor
     * cannot be held across a suspension.
     */
    private val syncMutex = Mutex()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the poll loop or other loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var applicationContext: Context? = null
    private var pollJob: Job? = null
    /**
     * Preferences are read only once per process, and later calls reuse the in-memory state.
     */
    private var initialized = false
    /**
     * Holds entries for every owner, not only the logged-in one, and taskList filters them.
     */
    private var tasks: List<ScheduledReminder> = emptyList()
    private var fired: MutableSet<String> = mutableSetOf()
    private val deliveryGate = ReminderDeliveryGate()
    /**
     * (owner, id) pairs whose notification detail is being fetched, used to drop repeat taps while
     * a load is in flight.
     */
    private val notificationLoads = mutableSetOf<Pair<String, Long>>()
    /**
     * Wall-clock time and monotonic time of the last poll, used together to bound the due window.
     */
    private var lastPollAt = 0L
    private var lastPollElapsed = 0L
    /**
     * Measured on elapsedRealtime, so changing the device clock does not hasten or delay the next
     * sync.
     */
    private var lastSyncAt = 0L
    private var lastOwner: String? = null

    /**
     * Safe to call repeatedly: without privacy consent it does nothing, and once a loop is active
     * it only refreshes the stored context.
     */
    fun startTaskScheduler(context: Context) {
        val app = context.applicationContext
        if (!PrivacyConsentManager.hasConsent(app)) return
        synchronized(lock) {
            applicationContext = app
            if (!initialized) {
                val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Stored JSON that fails to parse becomes an empty list instead of crashing
                // startup.
                tasks = runCatching {
                    GsonUtils.fromJson(
                        prefs.getString(KEY_REMINDERS, "[]"),
                        Array<ScheduledReminder>::class.java
                    ).toList()
                }.getOrDefault(emptyList())
                // Copied, because the set returned by getStringSet must not be modified in place.
                fired = prefs.getStringSet(KEY_FIRED, emptySet()).orEmpty().toMutableSet()
                initialized = true
            }
            if (pollJob?.isActive == true) return
            // Sets a baseline so the first poll's window starts at scheduler start rather than at
            // zero.
            lastPollAt = System.currentTimeMillis()
            lastPollElapsed = SystemClock.elapsedRealtime()
            pollJob = scope.launch(start = CoroutineStart.LAZY) {
                while (isActive) {
                    val owner = AppConfig.userId.takeIf { AppConfig.isLogin }
                    val now = SystemClock.elapsedRealtime()
                    // For example, with lastOwner null after launch, the first tick with a
                    // logged-in user syncs at once; after that it syncs once elapsed time passes
                    // 300,000 ms.
                    if (owner != null && (owner != lastOwner || now - lastSyncAt >= SYNC_INTERVAL_MS)) {
                        lastOwner = owner
                        // Stamped before the request, so a failed sync is retried only after the
                        // next interval.
                        lastSyncAt = now
                        requestSync(app)
                    } else if (owner == null) {
                        // Clearing this makes a later login, even by the same user, sync on the
                        // next tick.
                        lastOwner = null
                    }
                    // Runs even when logged out; taskList is then empty, so nothing opens.
                    triggerDueTasks(app)
                    delay(1000L)
                }
            }
            pollJob?.start()
        }
    }

    /**
     * Returns at once; the fetch runs in `scope`, and overlapping calls queue on syncMutex.
     */
    fun requestSync(context: Context) {
        if (!PrivacyConsentManager.hasConsent(context) || !AppConfig.isLogin) return
        startTaskScheduler(context)
        val owner = AppConfig.userId?.takeIf { it.isNotBlank() } ?: return
        scope.launch {
            syncMutex.withLock {
                // The owner is checked again here and after the fetch, so a logout or account
                // switch discards the snapshot.
                if (!AppConfig.isLogin || AppConfig.userId != owner) return@launch
                try {
                    val remote = fetchReminderSnapshot(ReminderApi::getPage).map { it.toScheduledReminder(owner) }
                    if (AppConfig.isLogin && AppConfig.userId == owner) {
                        synchronized(lock) {
                            // Only this owner's entries are replaced; other owners' cached tasks
                            // remain, and the merged list is ordered by trigger time.
                            tasks = (tasks.filter { it.owner != owner } + remote).sortedBy { it.triggerAt }
                            // Drops fired keys that no longer match any task occurrence, so the
                            // set only tracks current tasks.
                            fired.retainAll(tasks.map { it.occurrenceKey() }.toSet())
                            persist()
                        }
                        lastSyncAt = SystemClock.elapsedRealtime()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation ends the coroutine instead of being logged as
                    // a sync failure.
                    throw e
                } catch (e: Exception) {
                    // On any other error, the previous local tasks stay in use.
                    logE("同步定时提醒失败，保留本地快照：${e.message}", "ReminderManager")
                }
            }
        }
    }

    fun syncPushTasks(
        context: Context,
        ids: List<Long>,
        owner: String? = AppConfig.userId
    ) {
        // Non-positive and repeated ids are dropped first; for example, 450 remaining ids go out
        // as batches of 200, 200 and 50.
        val pushIds = ids.filter { it > 0 }.distinct()
        if (pushIds.isEmpty() || owner.isNullOrBlank() || !PrivacyConsentManager.hasConsent(context) ||
            !AppConfig.isLogin || AppConfig.userId != owner
        ) return
        val app = context.applicationContext
        scope.launch {
            if (!AppConfig.isLogin || AppConfig.userId != owner) return@launch
            try {
                pushIds.chunked(200).forEach { batch ->
                    if (!AppConfig.isLogin || AppConfig.userId != owner) return@launch
                    ReminderApi.syncPushTasks(batch)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logE("对齐提醒推送任务失败：${e.message}", "ReminderManager")
            }
            // Whether or not the batches succeeded, a still-current owner gets a fresh snapshot.
            if (AppConfig.isLogin && AppConfig.userId == owner) requestSync(app)
        }
    }

    /** Reminders of the logged-in user. */
    val taskList: List<ScheduledReminder>
        get() = synchronized(lock) { 
            // Returns an empty list when nobody is logged in.
            if (!AppConfig.isLogin) emptyList()
            else tasks.filter { it.owner == AppConfig.userId }
        }

    /**
     * Both callers of openReminder hold `lock`; here it is held for the whole scan, so fired and
     * the gate change atomically.
     */
    private fun triggerDueTasks(context: Context) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            val previousPollAt = lastPollAt
            // The wall-clock range and the monotonic delta both go to isDueInPollWindow, so it can
            // tell real elapsed time apart from clock jumps.
            val elapsedDelta = elapsed - lastPollElapsed
            lastPollAt = now
            lastPollElapsed = elapsed
            taskList.filter { it.isDueInPollWindow(previousPollAt, now, elapsedDelta) }
                .forEach { openReminder(context, it) }
        }
    }

    /** Opens a notification-driven reminder and asks the server for authoritative content. */
    fun openFromNotification(context: Context, reminderId: Long) {
        if (reminderId <= 0 || !PrivacyConsentManager.hasConsent(context) ||
            !AppConfig.isLogin
        ) return
        // Makes sure stored tasks are loaded before `tasks` is read below.
        startTaskScheduler(context)
        val owner = AppConfig.userId ?: return
        scope.launch {
            val loadKey = owner to reminderId
            val expectedVersion = synchronized(lock) {
                // If the gate reports this reminder as already opening, the existing
                // ReminderActivity task is brought to the front instead of starting a new one.
                if (deliveryGate.isOpening(owner, reminderId)) {
                    runCatching {
                        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                            .appTasks.firstOrNull {
                                it.taskInfo.topActivity?.className == ReminderActivity::class.java.name
                            }?.let {
                                it.moveToFront()
                                UmengEvents.report(UmengEvents.Event.PushTargetArrive, "target" to "reminder")
                            }
                    }.onFailure { logE("恢复提醒页失败：${it.message}", "ReminderManager") }
                    return@launch
                }
                // A second tap while the detail is loading is dropped.
                if (!notificationLoads.add(loadKey)) return@launch
                // This version is compared after the fetch; if the gate changed meanwhile, the
                // stale load is abandoned.
                deliveryGate.version(owner, reminderId)
            }
            try {
                // A failed fetch is logged and continues with a null detail rather than aborting.
                val detail = try {
                    ReminderApi.getDetail(reminderId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logE("通知提醒详情加载失败，交由提醒页重试：${e.message}", "ReminderManager")
                    null
                }
                // Aborts if the user changed, if the server returned a different id, or if the
                // status is 3.
                if (!AppConfig.isLogin || AppConfig.userId != owner ||
                    (detail != null && (detail.id != reminderId || detail.status == 3))
                ) return@launch
                synchronized(lock) {
                    if (deliveryGate.version(owner, reminderId) != expectedVersion) return@launch
                    val now = System.currentTimeMillis()
                    val local = tasks.firstOrNull { it.id == reminderId && it.owner == owner }
                    val server = detail?.toScheduledReminder(owner)
                    // A task counts as due when it triggers no later than 5 s from now; for
                    // example, with now = 1,000,000, a server triggerAt of 1,004,000 is used but
                    // 1,006,000 is not. A local copy is used only when there is no detail or
                    // detail.repeat is 0, and otherwise a one-off task stamped with the current
                    // time is built.
                    val task = server?.takeIf { it.triggerAt <= now + 5_000L }
                        ?: local?.takeIf {
                            it.triggerAt <= now + 5_000L && (detail == null || detail.repeat == 0)
                        }
                        ?: ScheduledReminder(reminderId, now, "", "定时提醒", ReminderRepeat.ONCE, owner = owner)
                    openReminder(context.applicationContext, task, detail, fromNotification = true)
                }
            } finally {
                // Runs on every exit path, including the early returns and cancellation, so later
                // taps are not blocked.
                synchronized(lock) { notificationLoads.remove(loadKey) }
            }
        }
    }

    /**
     * Checked against the currently logged-in user.
     */
    fun isReminderOpen(reminderId: Long): Boolean = synchronized(lock) {
        deliveryGate.isOpening(AppConfig.userId, reminderId)
    }

    /**
     * Called by ReminderActivity; a null id is ignored.
     */
    internal fun onAlertOpened(owner: String?, reminderId: Long?) = synchronized(lock) {
        reminderId?.let { deliveryGate.restore(owner, it) }
    }

    internal fun onAlertClosed(owner: String?, reminderId: Long?) = synchronized(lock) {
        reminderId?.let { deliveryGate.release(owner, it) }
    }

    /**
     * Callers must hold `lock`, because this mutates fired and persists.
     */
    private fun openReminder(
        context: Context,
        task: ScheduledReminder,
        detail: ServerReminder? = null,
        fromNotification: Boolean = false
    ) {
        if (!AppConfig.isLogin || AppConfig.userId != task.owner) return
        val slotKey = task.occurrenceKey()
        // The gate is told whether this occurrence has already fired, and a false result skips it.
        if (!deliveryGate.acquire(task.owner, task.id, slotKey in fired)) return
        runCatching {
            context.startActivity(
                ReminderActivity.intent(
                    context,
                    listOf(task.content),
                    task.time,
                    task.repeatLabel ?: "",
                    task.id,
                    task.owner,
                    detail,
                    fromNotification
                )
            )
        }.onSuccess {
            // An occurrence is recorded as fired only after the activity actually started.
            fired.add(slotKey)
            persist()
        }.onFailure { error ->
            deliveryGate.release(task.owner, task.id)
            logE("打开提醒页面失败：${error.message}", "ReminderManager")
        }
    }

    private fun persist() {
        // Does nothing until startTaskScheduler has stored a context.
        val context = applicationContext ?: return
        // Both values are written in one editor; fired is copied so the live set is never handed
        // to SharedPreferences, and apply() writes asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REMINDERS, GsonUtils.toJson(tasks))
            .putStringSet(KEY_FIRED, fired.toSet())
            .apply()
    }
}
