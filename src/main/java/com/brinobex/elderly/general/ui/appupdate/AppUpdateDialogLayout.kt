/*
 * Maps a dialog state to fixed card and content heights in dp. from checks progress first, so an
 * active download keeps the 439 dp card even when its content is empty. Otherwise a blank message
 * with no error shrinks the card to 300 dp, and every other state gets 414 dp.
 */
package com.brinobex.elderly.general.ui.appupdate

internal data class AppUpdateDialogLayout(
    val cardHeightDp: Int,
    val contentHeightDp: Int,
    val contentBodyHeightDp: Int
) {
    companion object {
        fun from(state: AppUpdateDialogState): AppUpdateDialogLayout =
            when {
                state.progress != null -> {
                    AppUpdateDialogLayout(
                        cardHeightDp = 439,
                        contentHeightDp = 185,
                        contentBodyHeightDp = 151
                    )
                }

                // In every case the content height is 34 dp more than the body height, for example
                // 78 minus 44.
                state.isEmptyContent -> {
                    AppUpdateDialogLayout(
                        cardHeightDp = 300,
                        contentHeightDp = 78,
                        contentBodyHeightDp = 44
                    )
                }

                else -> {
                    AppUpdateDialogLayout(
                        cardHeightDp = 414,
                        contentHeightDp = 185,
                        contentBodyHeightDp = 151
                    )
                }
            }
    }
}
