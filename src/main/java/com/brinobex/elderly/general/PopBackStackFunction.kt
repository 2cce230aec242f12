/*
 * Adapts a NavHostController into a no-argument function that pops one back-stack entry.
 */
package com.brinobex.elderly.general

import androidx.navigation.NavHostController

/**
 * 返回上一页。
 */
private class PopBackStackFunction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
