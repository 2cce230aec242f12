/*
 * Runs the flow for occupying a health device from a scanned QR code: a valid code is checked
 * through the gateway, the user confirms, and a scan request claims the device, with every step
 * published as one HealthDeviceState. Each request captures a generation number and its owner, and
 * any reset, owner change or newer request bumps the generation so late responses are dropped.
 * Before the scan call a pending binding is saved to the store, so an interrupted or ambiguous
 * claim survives a restart as an Uncertain state until its window expires.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

import com.brinobex.elderly.general.api.HealthDeviceRequestFailure

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whole-string match of one ASCII letter followed by exactly six digits, e.g. A123456 passes while
 * A12345 or A1234567 fails.
 */
private val HealthDeviceQrPattern = Regex("[A-Za-z][0-9]{6}")

/**
 * Returns whether raw is valid and calls onDeviceScanned only in that case; callers here pass an
 * empty lambda to use it purely as a check.
 */
internal fun dispatchHealthDeviceQr(raw: String, onDeviceScanned: (String) -> Unit): Boolean =
    HealthDeviceQrPattern.matches(raw).also { valid ->
        if (valid) onDeviceScanned(raw)
    }

internal class HealthDeviceController(
    private val scope: CoroutineScope,
    private val gateway: HealthDeviceGateway,
    private val currentOwner: () -> String?,
    private val store: HealthDeviceBindingStore,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    /**
     * Bumped by every new request and every reset, so an async result whose captured value differs
     * is discarded.
     */
    private var generation = 0L
    private var requestJob: Job? = null
    /**
     * Built from storage during construction, before state is assigned, so restorePendingBinding
     * must not read state.
     */
    private val mutableState = MutableStateFlow(restorePendingBinding())
    val state: StateFlow<HealthDeviceState> = mutableState.asStateFlow()

    fun onQrScanned(raw: String) {
        if (!dispatchHealthDeviceQr(raw) {}) return
        synchronizeOwner()
        expirePendingBinding()
        val owner = currentOwner()?.takeIf(String::isNotBlank) ?: run {
            mutableState.value = HealthDeviceState(
                phase = HealthDevicePhase.Failed,
                issue = HealthDeviceIssue.LoginRequired
            )
            return
        }
        // While a claim is in flight, a new code is ignored until that claim settles.
        if (state.value.phase == HealthDevicePhase.Occupying) return
        // With an unresolved claim stored, no new query starts and the user only learns that
        // occupation is unknown.
        if (state.value.pendingBinding != null) {
            mutableState.value = state.value.copy(
                phase = HealthDevicePhase.Uncertain,
                issue = HealthDeviceIssue.OccupationUnknown
            )
            return
        }
        // Cancelling the old query and bumping generation lets only this request's result land.
        requestJob?.cancel()
        val request = ++generation
        mutableState.value = HealthDeviceState(
            phase = HealthDevicePhase.Checking,
            qrCode = raw,
            ownerId = owner
        )
        requestJob = scope.launch {
            try {
                val response = gateway.status(raw)
                if (!isCurrent(request, owner)) return@launch
                val phase = when (response.status) {
                    "available" -> HealthDevicePhase.Confirm
                    "busy" -> HealthDevicePhase.Busy
                    else -> null
                }
                // A null type or one outside 1..3 makes the response invalid even when the status
                // is recognized.
                val deviceType = response.deviceType?.takeIf { it in 1..3 }
                mutableState.value = when {
                    phase != null && deviceType != null ->
                        state.value.copy(phase = phase, deviceType = deviceType)
                    else -> state.value.copy(
                        phase = HealthDevicePhase.Failed,
                        issue = HealthDeviceIssue.InvalidResponse
                    )
                }
            } catch (error: CancellationException) {
                // A cancellation while this coroutine is still active did not come from cancelling
                // the job, so it is reported as a failed query; a real cancel rethrows after the
                // owner check.
                if (coroutineContext.isActive && isCurrent(request, owner)) {
                    fail(HealthDeviceIssue.QueryFailed, error)
                } else {
                    synchronizeOwner()
                    throw error
                }
            } catch (error: Exception) {
                if (isCurrent(request, owner)) fail(HealthDeviceIssue.QueryFailed, error)
            }
        }
    }

    fun confirm() {
        // Acts only from the Confirm phase under an unchanged owner; an owner change resets
        // instead.
        if (!synchronizeOwner() || state.value.phase != HealthDevicePhase.Confirm) return
        val current = state.value
        val owner = current.ownerId ?: return
        generation += 1
        val request = generation
        // The binding is saved before the network call so that restorePendingBinding can recover
        // the claim if the process dies mid-request; it expires at now plus 660_000 ms, which is
        // 11 minutes.
        val binding = HealthDevicePendingBinding(
            owner,
            current.qrCode,
            nowMillis() + UncertainBindingWindowMillis
        )
        store.save(binding)
        mutableState.value = current.copy(
            phase = HealthDevicePhase.Occupying,
            pendingBinding = binding,
            issue = null,
            serverMessage = null
        )
        requestJob = scope.launch {
            try {
                val response = gateway.scan(current.qrCode)
                if (!isCurrent(request, owner)) return@launch
                // ok means the claim succeeded and everything is cleared, busy clears the stored
                // binding because nothing was claimed, and any other status leaves the outcome
                // unknown and extends the window.
                when (response.status) {
                    "ok" -> reset()
                    "busy" -> {
                        store.save(null)
                        // A valid type from the scan response wins; otherwise the type from the
                        // status query is kept.
                        mutableState.value = current.copy(
                            phase = HealthDevicePhase.Busy,
                            deviceType = response.deviceType?.takeIf { it in 1..3 }
                                ?: current.deviceType
                        )
                    }
                    else -> markBindingUncertain()
                }
            } catch (error: CancellationException) {
                if (coroutineContext.isActive && isCurrent(request, owner)) {
                    markBindingUncertain()
                } else {
                    synchronizeOwner()
                    throw error
                }
            } catch (error: Exception) {
                if (isCurrent(request, owner)) {
                    // Only a HealthDeviceRequestFailure with a numeric 4xx code, e.g. "409",
                    // counts as a definite rejection that drops the binding; a null or non-numeric
                    // code or any other exception keeps the claim uncertain.
                    if ((error as? HealthDeviceRequestFailure)?.code?.toIntOrNull() in 400..499) {
                        store.save(null)
                        mutableState.value = current.copy(
                            phase = HealthDevicePhase.Failed,
                            issue = HealthDeviceIssue.ScanFailed,
                            serverMessage = error.message
                        )
                    } else markBindingUncertain()
                }
            }
        }
    }

    fun dismiss() {
        synchronizeOwner()
        expirePendingBinding()
        // An active or unresolved claim cannot be dismissed; only expiry or a settled response
        // clears it.
        if (state.value.phase == HealthDevicePhase.Occupying ||
            state.value.pendingBinding != null
        ) return
        requestJob?.cancel()
        reset()
    }

    fun onResume() {
        synchronizeOwner()
        expirePendingBinding()
    }

    /**
     * Restores a stored pending binding of the current owner as an uncertain
     * state; an invalid, foreign or expired binding is cleared.
     */
    private fun restorePendingBinding(): HealthDeviceState {
        val pending = store.load() ?: return HealthDeviceState()
        if (
            pending.ownerId.isNullOrBlank() ||
            pending.qrCode.isNullOrBlank() ||
            pending.ownerId != currentOwner() ||
            !dispatchHealthDeviceQr(pending.qrCode) {} ||
            pending.expiresAtMillis <= nowMillis()
        ) {
            // Clearing the store here keeps a rejected record from being considered again at the
            // next start.
            store.save(null)
            return HealthDeviceState()
        }
        return HealthDeviceState(
            phase = HealthDevicePhase.Uncertain,
            qrCode = pending.qrCode,
            ownerId = pending.ownerId,
            pendingBinding = pending,
            issue = HealthDeviceIssue.OccupationUnknown
        )
    }

    /**
     * Returns true when the state has no owner or still matches the signed-in one; otherwise it
     * cancels the job, resets and returns false.
     */
    private fun synchronizeOwner(): Boolean {
        val owner = state.value.ownerId
        if (owner == null || owner == currentOwner()) return true
        requestJob?.cancel()
        reset()
        return false
    }

    /**
     * synchronizeOwner runs first because its reset bumps generation, which then makes the request
     * comparison fail.
     */
    private fun isCurrent(request: Long, owner: String): Boolean =
        synchronizeOwner() && request == generation && currentOwner() == owner

    private fun expirePendingBinding() {
        val pendingBinding = state.value.pendingBinding
        // An Occupying claim never expires here, even past its deadline; only its response moves
        // it on.
        if (pendingBinding != null &&
            state.value.phase != HealthDevicePhase.Occupying &&
            nowMillis() >= pendingBinding.expiresAtMillis
        ) reset()
    }

    /**
     * Bumping generation invalidates any in-flight result, and the stored binding is cleared
     * together with the state.
     */
    private fun reset() {
        generation += 1
        store.save(null)
        mutableState.value = HealthDeviceState()
    }

    private fun fail(issue: HealthDeviceIssue, error: Exception) {
        val current = state.value
        mutableState.value = current.copy(
            phase = HealthDevicePhase.Failed,
            issue = issue,
            serverMessage = (error as? HealthDeviceRequestFailure)?.message
        )
    }

    private fun markBindingUncertain() {
        // The window is extended from now rather than from the old deadline, e.g. an unknown
        // outcome at minute 10 pushes expiry to minute 21.
        val pending = state.value.pendingBinding ?: return
        val extended = pending.copy(
            expiresAtMillis = nowMillis() + UncertainBindingWindowMillis
        )
        store.save(extended)
        mutableState.value = state.value.copy(
            phase = HealthDevicePhase.Uncertain,
            pendingBinding = extended,
            issue = HealthDeviceIssue.OccupationUnknown,
            serverMessage = null
        )
    }

    private companion object {
        const val UncertainBindingWindowMillis = 660_000L
    }
}
