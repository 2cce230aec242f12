/*
 * Fetches update info from the backend. A null response or a failed conversion returns
 * noUpdateAppInfo() instead of null.
 */
package com.brinobex.elderly.general.ui.appupdate

import com.brinobex.elderly.general.api.ApiService

/**
 * 远程更新数据源实现：调用后端检查接口。
 */
object AppUpdateRemoteDataSource : AppUpdateDataSource {

    override suspend fun fetchUpdateInfo(): AppUpdateInfo {
        val data = ApiService.checkElderVersionUpdate() ?: return noUpdateAppInfo()
        return data.toAppUpdateInfo() ?: noUpdateAppInfo()
    }
}
