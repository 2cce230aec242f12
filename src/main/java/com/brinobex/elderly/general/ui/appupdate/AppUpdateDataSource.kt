/*
 * Supplies AppUpdateInfo from a suspending call that must run in a coroutine.
 */
package com.brinobex.elderly.general.ui.appupdate

interface AppUpdateDataSource {
    suspend fun fetchUpdateInfo(): AppUpdateInfo
}
