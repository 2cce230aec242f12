/*
 * Multipreview annotation for checking a layout under the system font size settings: the annotated
 * composable is previewed at font scales 1.0, 1.3 and 2.0 on a 360dp-wide screen.
 */
package com.brinobex.elderly.general.ui.common

import androidx.compose.ui.tooling.preview.Preview

@Preview(name = "字号 1.0", group = "字号", widthDp = 360, showBackground = true, fontScale = 1.0f)
@Preview(name = "字号 1.3", group = "字号", widthDp = 360, showBackground = true, fontScale = 1.3f)
@Preview(name = "字号 2.0", group = "字号", widthDp = 360, showBackground = true, fontScale = 2.0f)
annotation class FontScalePreviews
