package com.brinobex.elderly.general.ui.health

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brinobex.elderly.general.R

// Small check mark shown next to a normal health reading.
internal val healthDashboardCheckIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = HealthDashboardPrimary,
    )
}

// Small warning sign shown next to an abnormal health reading.
internal val healthDashboardWarningIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.health_dashboard_warning),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
    )
}
