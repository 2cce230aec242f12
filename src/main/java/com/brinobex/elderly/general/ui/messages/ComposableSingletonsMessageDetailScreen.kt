/*
 * Holds two reusable composable content values: a fixed-size back image and a reload label meant
 * for a row-shaped slot.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brinobex.elderly.general.R

/**
 * Draws activity_registration_back at 40dp and fits it without cropping; the null
 * contentDescription marks it decorative for accessibility.
 */
internal val messageDetailBackIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.activity_registration_back),
        contentDescription = null,
        modifier = Modifier.size(40.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * The RowScope receiver lets this be passed as the content slot of row-based components such as
 * Material buttons.
 */
internal val messageDetailReloadLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重新加载")
}
