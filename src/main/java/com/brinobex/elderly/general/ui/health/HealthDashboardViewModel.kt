/*
 * Drives a health dashboard screen. Each refresh starts the dashboard, voice broadcast and station
 * loads plus a consult-service prefetch, and writes each result into the Mavericks state through
 * the state's with-helpers. The dashboard, voice and station loads each keep their own Job, so a
 * repeat request for one of them is skipped while it is still running. The consult service is
 * looked up under a mutex and cached, and consultEntry reads that cache. A refresh runs on
 * creation and again on every resume after the first.
 */
package com.brinobex.elderly.general.ui.health

import com.airbnb.mvrx.MavericksViewModel
import com.airbnb.mvrx.MavericksViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.api.ShopOpenedServiceData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HealthDashboardViewModel(state: HealthDashboardState) :
    MavericksViewModel<HealthDashboardState>(state) {

    /**
     * Makes consult lookups run one at a time, so the prefetch and an on-demand call never query
     * the shop services together.
     */
    private val consultMutex = Mutex()
    private var requestJob: Job? = null
    private var hasResumed = false
    private var consultService: ShopOpenedServiceData? = null
    /**
     * Set once any lookup succeeds, even with no type-3 service; this separates NotOpened from
     * Pending.
     */
    private var consultResolved = false
    private var stationJob: Job? = null
    private var voiceBroJob: Job? = null

    init {
        refreshDashboard()
    }

    fun refreshDashboard() {
        withState { state ->
            if (requestJob?.isActive == true) return@withState
            setState { beginDashboardLoad() }
            requestJob =
                viewModelScope.launch {
                    try {
                        val data = ApiService.getHealthDashboard()
                        setState { withDashboardResponse(data) }
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation stops the coroutine instead of showing a
                        // failure message.
                        throw e
                    } catch (error: Throwable) {
                        val message =
                            AuthErrorMapper.errorMessage(
                                error,
                                "健康看板加载失败，请稍后重试",
                            )
                        setState { withDashboardFailure(message) }
                    } finally {
                        // Clearing the job, after success or failure, lets the next refresh start
                        // a new load.
                        requestJob = null
                    }
                }
            refreshVoiceBroadcast()
            refreshStations()
            prefetchConsultService()
        }
    }

    private fun refreshStations() {
        if (stationJob?.isActive == true) return
        stationJob = viewModelScope.launch {
            try {
                val stations = ApiService.getHealthStations()
                setState { withStations(stations) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // keep existing stations on failure
            } finally {
                stationJob = null
            }
        }
    }

    private fun refreshVoiceBroadcast() {
        if (voiceBroJob?.isActive == true) return
        voiceBroJob = viewModelScope.launch {
            try {
                val text = ApiService.getHealthVoiceBroadcast()
                setState { withVoiceText(text) }
            } catch (_: Throwable) {
                // keep existing text
            } finally {
                voiceBroJob = null
            }
        }
    }

    fun onResume() {
        // The first resume follows the refresh started in init, so only later resumes reload.
        if (hasResumed) {
            refreshDashboard()
        } else {
            hasResumed = true
        }
    }

    private fun prefetchConsultService() {
        viewModelScope.launch { resolveConsultService() }
    }

    suspend fun resolveConsultService(): ShopOpenedServiceData? {
        val resolved = consultMutex.withLock {
            // A cached service returns at once; otherwise the API is queried again, so an earlier
            // miss or failure is retried on the next call.
            consultService ?: run {
                try {
                    val opened = ApiService.getShopOpenedServices()
                    // The first opened service whose type is 3 counts as the consult service.
                    val consult = opened.firstOrNull { it.type == 3 }
                    consultResolved = true
                    if (consult != null) consultService = consult
                    consult
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    // leave the consult service unresolved so a later call can retry
                    null
                }
            }
        }
        // Only a found service marks the consult as opened in state; a miss or a failure leaves
        // state unchanged.
        if (resolved != null) {
            setState { withConsultServiceOpened() }
        }
        return resolved
    }

    /**
     * Reads only the cached fields and never starts a lookup.
     */
    fun consultEntry(): ConsultEntry = when {
        consultService != null -> ConsultEntry.Opened(consultService!!)
        consultResolved -> ConsultEntry.NotOpened
        else -> ConsultEntry.Pending
    }

    companion object : MavericksViewModelFactory<HealthDashboardViewModel, HealthDashboardState> {
        override fun create(
            viewModelContext: ViewModelContext,
            state: HealthDashboardState,
        ): HealthDashboardViewModel {
            return HealthDashboardViewModel(state)
        }
    }
}
