/*
 * Returns the given resumed flag unchanged, without suspending.
 */
package com.brinobex.elderly.general.ui.home.component

private suspend fun sceneOpeningResumed(resumed: Boolean): Boolean = resumed
