/*
 * Reports a page once, and only after a user drag has fully settled; scrolls that had no drag are
 * never reported, and reset drops a pending drag.
 */
package com.brinobex.elderly.general.ui.home.component

internal class DigitalRolePagerSelectionTracker {
    private var userSelectionPending = false

    fun settledSelection(page: Int, dragging: Boolean, scrolling: Boolean): Int? {
        if (dragging) {
            userSelectionPending = true
        }
        if (dragging || scrolling || !userSelectionPending) {
            return null
        }
        userSelectionPending = false
        return page
    }

    fun reset() {
        userSelectionPending = false
    }
}
