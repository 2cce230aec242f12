/*
 * Connects a HealthDeviceController to the network API, the signed-in user and saved state, and
 * tracks whether the scan dialog is shown. Each scan reopens the dialog before passing the raw
 * text to the controller. Dismissing resets the controller and then hides the dialog.
 */
package com.brinobex.elderly.general.ui.scan.healthdevice

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.HealthDeviceScanResponse
import com.brinobex.elderly.general.api.HealthDeviceStatusResponse
import com.brinobex.elderly.general.app.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class HealthDeviceScanViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * The user ID counts only while the token is non-blank, so a signed-out session gives the
     * controller null.
     */
    val controller = HealthDeviceController(
        scope = viewModelScope,
        gateway = object : HealthDeviceGateway {
            override suspend fun status(qrCode: String): HealthDeviceStatusResponse =
                ApiService.getHealthDeviceStatus(qrCode)

            override suspend fun scan(qrCode: String): HealthDeviceScanResponse =
                ApiService.occupyHealthDevice(qrCode)
        },
        currentOwner = { AppConfig.userId.takeIf { AppConfig.token.isNotBlank() } },
        store = SavedHealthDeviceBindingStore(savedStateHandle),
    )
    /**
     * Starts as true, so the dialog is shown as soon as the screen opens.
     */
    private val mutableDialogVisible = MutableStateFlow(true)
    val dialogVisible: StateFlow<Boolean> = mutableDialogVisible.asStateFlow()

    fun onDeviceScanned(raw: String) {
        mutableDialogVisible.value = true
        controller.onQrScanned(raw)
    }

    fun dismissDialog() {
        // Dismissal is ignored while the device is being occupied, so the controller and dialog
        // are left as they are.
        if (controller.state.value.phase == HealthDevicePhase.Occupying) return
        controller.dismiss()
        mutableDialogVisible.value = false
    }
}
