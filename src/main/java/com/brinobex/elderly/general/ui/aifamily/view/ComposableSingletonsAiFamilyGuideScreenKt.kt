/*
 * Stores three fixed composable lambdas, each calling AiFamilyGuideScreen with the same null third
 * argument, false fourth argument and seven empty callbacks; only the first two flags differ
 * between them.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

// Preview content for the guide screen in its three states; every callback is a no-op.
// Named after this file: the Compose compiler already emits ComposableSingletons$AiFamilyGuideScreenKt for AiFamilyGuideScreen.kt.
internal object ComposableSingletons_AiFamilyGuideScreenKt {
    /**
     * Both leading flags are false, the baseline case.
     */
    internal val noDialogPreview: @Composable () -> Unit = {
        AiFamilyGuideScreen(
            false,
            false,
            null,
            false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * Differs from the baseline only in the second flag being true.
     */
    internal val purchaseDialogPreview: @Composable () -> Unit = {
        AiFamilyGuideScreen(
            false,
            true,
            null,
            false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * Only the first flag is true, and no lambda here sets both flags at once.
     */
    internal val consentDialogPreview: @Composable () -> Unit = {
        AiFamilyGuideScreen(
            true,
            false,
            null,
            false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
