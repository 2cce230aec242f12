/*
 * Holds two fixed composable row bodies, each a single Text whose string is read from resources
 * during composition, so one instance can be reused as button content.
 */
@file:Suppress(
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
)

package com.brinobex.elderly.general.ui.scan.healthdevice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brinobex.elderly.general.R

// Shared TextButton contents used by HealthDeviceScanHost.
internal object ComposableSingletonsHealthDeviceScanHostKt {
    /**
     * Label for the acknowledge action.
     */
    internal val acknowledgeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.health_device_acknowledge))
    }

    /**
     * Label for retrying the query.
     */
    internal val retryQueryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.health_device_retry_query))
    }
}
