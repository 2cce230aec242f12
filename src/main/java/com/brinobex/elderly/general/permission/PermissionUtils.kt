/*
 * Checks whether an app permission is held and, in Compose, runs a request flow where each call on
 * the returned requester either reports a grant at once, asks the system, or shows a settings
 * guide when an earlier request in this flow was not granted. rememberRequest keeps flags for
 * requested, pending and launched, shows an explanation while pending, and starts the system
 * request from a LaunchedEffect. Every path ends by calling the latest onResult with true or
 * false.
 */
package com.brinobex.elderly.general.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

object PermissionUtils {
    fun hasPermission(
        context: Context,
        permission: AppPermission,
    ): Boolean {
        // Below API 33 reminder notifications count as granted without checking the manifest
        // permission.
        if (
            permission == AppPermission.ReminderNotifications &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) {
            return true
        }

        // Either location grant satisfies both location kinds, so a user who allows only
        // approximate location still passes.
        return if (permission == AppPermission.WeatherLocation || permission == AppPermission.CurrentLocation) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, permission.androidPermission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * For example, no permission with an earlier request gives ShowSettingsGuide, so a second
     * attempt sends the user to settings instead of asking the system again.
     */
    fun resolveAction(
        hasPermission: Boolean,
        hasRequestedPermission: Boolean,
    ): AppPermissionAction = when {
        hasPermission -> AppPermissionAction.Granted
        hasRequestedPermission -> AppPermissionAction.ShowSettingsGuide
        else -> AppPermissionAction.RequestPermission
    }

    private fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            // Starting an activity from a non-Activity context needs a new task.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        context.startActivity(intent)
    }

    @Composable
    fun rememberRequester(
        permission: AppPermission,
        onGranted: () -> Unit,
        onDenied: () -> Unit = {},
    ): AppPermissionRequester {
        // Keyed on both callbacks so the wrapper is rebuilt when either one changes.
        val requestResult = remember(onGranted, onDenied) {
            { isGranted: Boolean ->
                if (isGranted) onGranted() else onDenied()
            }
        }

        return rememberRequest(
            permission = permission,
            onResult = requestResult,
        )
    }

    @Composable
    fun rememberRequest(
        permission: AppPermission,
        onResult: (Boolean) -> Unit,
    ): AppPermissionRequester {
        val context = LocalContext.current
        val currentOnResult = rememberUpdatedState(onResult)
        // The saveable flags survive activity recreation and reset when the permission changes.
        val hasRequestedPermission = rememberSaveable(permission) { mutableStateOf(false) }
        // Unlike the flags around it, this is plain remember, so an open guide is lost on
        // recreation.
        val showSettingsGuide = remember(permission.ordinal) { mutableStateOf(false) }
        val isRequestPending = rememberSaveable(permission) { mutableStateOf(false) }
        val isLauncherStarted = rememberSaveable(permission) { mutableStateOf(false) }
        val requestMultiplePermissions = ActivityResultContracts.RequestMultiplePermissions()
        val handleRequestResult = remember(
            isRequestPending,
            isLauncherStarted,
            hasRequestedPermission,
            currentOnResult,
        ) {
            { permissionResult: Map<String, Boolean> ->
                val isGranted = permissionResult.values.any { it }
                // A grant of any requested permission counts, so coarse granted with fine denied
                // gives true. Clearing both flags hides the explanation and allows a later launch.
                isRequestPending.value = false
                isLauncherStarted.value = false
                // After a grant, a later revocation leads to a fresh system request instead of the
                // guide.
                if (isGranted) {
                    hasRequestedPermission.value = false
                }
                currentOnResult.value(isGranted)
            }
        }
        val launcher = rememberLauncherForActivityResult(
            contract = requestMultiplePermissions,
            onResult = handleRequestResult,
        )

        // The explanation stays visible from the call until the system result arrives.
        if (isRequestPending.value) {
            PermissionExplanation(
                title = permission.explanationTitle,
                message = permission.explanation,
            )
        }

        LaunchedEffect(isRequestPending.value) {
            // Skips the launch when nothing is pending, or when a saved started flag shows the
            // launch already happened before recreation.
            if (!isRequestPending.value || isLauncherStarted.value) return@LaunchedEffect

            // Wait two frames before launching the system permission request.
            withFrameNanos { }
            withFrameNanos { }
            // Set before launching so a restarted effect cannot launch a second time.
            isLauncherStarted.value = true
            try {
                launcher.launch(permission.androidPermissions)
            } catch (_: RuntimeException) {
                // A launch that throws is treated as a denial and resets the flags.
                isRequestPending.value = false
                isLauncherStarted.value = false
                currentOnResult.value(false)
            }
        }

        // All three guide actions close the guide and report false; opening settings does not wait
        // for the user's choice there.
        if (showSettingsGuide.value) {
            PermissionGuideDialog(
                message = permission.guideMessage,
                onDismiss = remember(showSettingsGuide, currentOnResult) {
                    {
                        showSettingsGuide.value = false
                        currentOnResult.value(false)
                    }
                },
                onOpenSettings = remember(showSettingsGuide, context, currentOnResult) {
                    {
                        showSettingsGuide.value = false
                        openAppSettings(context)
                        currentOnResult.value(false)
                    }
                },
                onCancel = remember(showSettingsGuide, currentOnResult) {
                    {
                        showSettingsGuide.value = false
                        currentOnResult.value(false)
                    }
                },
            )
        }

        val requestPermission = remember(
            isRequestPending,
            showSettingsGuide,
            context,
            permission.ordinal,
            hasRequestedPermission,
            currentOnResult,
        ) {
            {
                // Calls made while a request or the guide is active are ignored and get no result.
                if (!isRequestPending.value && !showSettingsGuide.value) {
                    val hasPermission = hasPermission(context, permission)
                    when (
                        resolveAction(
                            hasPermission = hasPermission,
                            hasRequestedPermission = hasRequestedPermission.value,
                        )
                    ) {
                        AppPermissionAction.Granted -> currentOnResult.value(true)
                        AppPermissionAction.RequestPermission -> {
                            // Marked before the system dialog appears, so a denial makes the next
                            // call show the guide.
                            hasRequestedPermission.value = true
                            isRequestPending.value = true
                        }
                        AppPermissionAction.ShowSettingsGuide -> showSettingsGuide.value = true
                    }
                }
            }
        }

        // Callers keep this requester and invoke it each time the permission is needed.
        return AppPermissionRequester(requestBlock = requestPermission)
    }
}
