/*
 * Maps pager page numbers onto a looping list of count items, so a pager can seem endless; every
 * function returns 0 when count is zero or negative.
 */
package com.brinobex.elderly.general.ui.home.component

internal object DigitalRoleLoop {
    /**
     * Double modulo keeps negative pages in range: page -1 with count 3 gives 2.
     */
    fun indexOf(page: Int, count: Int): Int =
        if (count <= 0) 0 else ((page % count) + count) % count

    fun next(index: Int, count: Int): Int {
        if (count <= 0) return 0
        return indexOf(index + 1, count)
    }

    fun previous(index: Int, count: Int): Int {
        if (count <= 0) return 0
        return indexOf(index - 1, count)
    }

    fun centeredPage(index: Int, count: Int): Int {
        if (count <= 0) return 0
        // A multiple of count near the middle of the Int range, so its index is 0 and scrolling
        // either way cannot overflow.
        val centerBase = (Int.MAX_VALUE / 2).let { it - (it % count) }
        return centerBase + (index - indexOf(centerBase, count))
    }

    fun shortestDelta(fromIndex: Int, toIndex: Int, count: Int): Int {
        if (count <= 0) return 0
        var delta = toIndex - fromIndex
        // Takes the shorter way round: from 0 to 4 with count 5 gives -1.
        if (delta > count / 2) delta -= count
        if (delta < -count / 2) delta += count
        return delta
    }
}
