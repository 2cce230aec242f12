/*
 * Holds fixed composable lambdas that render the health device dialog in both states for two
 * device labels. Every callback is a no-op, so these lambdas never react to clicks. Each lambda is
 * created once in this object and then shared.
 */
package com.brinobex.elderly.general.ui.scan

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsHealthDeviceDialogsKt {
    val bloodPressureConfirm: @Composable () -> Unit = @Composable {
        HealthDeviceDialogContent(HealthDeviceDialogState.Confirm, "血压设备", {}, {})
    }

    val bloodPressureInUse: @Composable () -> Unit = @Composable {
        HealthDeviceDialogContent(HealthDeviceDialogState.InUse, "血压设备", {}, {})
    }

    val bloodGlucoseInUse: @Composable () -> Unit = @Composable {
        HealthDeviceDialogContent(HealthDeviceDialogState.InUse, "社区多功能血糖测量设备", {}, {})
    }

    val bloodGlucoseConfirm: @Composable () -> Unit = @Composable {
        HealthDeviceDialogContent(HealthDeviceDialogState.Confirm, "社区多功能血糖测量设备", {}, {})
    }
}
