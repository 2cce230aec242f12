/*
 * Multipreview annotation for a single component: the annotated composable is previewed once in
 * light mode and once in dark mode, each at a narrow and a common phone width.
 */
package com.brinobex.elderly.general.ui.common

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview

@Preview(name = "浅色 · 360dp", group = "组件", widthDp = 360, showBackground = true)
@Preview(name = "浅色 · 412dp", group = "组件", widthDp = 412, showBackground = true)
@Preview(
    name = "深色 · 360dp",
    group = "组件",
    widthDp = 360,
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL,
)
annotation class ComponentPreviews
