/*
 * Keeps in MMKV the date the home update dialog was last shown. The date is a yyyy-MM-dd string
 * that is compared by plain equality with todayDate.
 */
package com.brinobex.elderly.general.ui.appupdate

import cn.velravel.common.util.MMKVUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 更新提示“每日提醒一次”的本地存储。
 *
 * - 语义：首页(HomeAuto)只允许在同一天弹一次；手动检查不受限
 * - 实现：MMKV 存储“最后弹窗日期”
 */
internal object AppUpdateReminderStore {

    private const val KEY_LAST_HOME_DIALOG_DATE = "app_update_last_home_dialog_date"

    private const val KEY_LEGACY_LAST_HOME_REMIND_DATE = "app_update_last_home_remind_date"

    fun todayDate(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
    }

    /**
     * A blank or missing value under the current key falls back to the older key. Writes only go
     * to the current key, so the older value keeps being read until a new date is marked.
     */
    fun getLastHomeDialogDate(): String? {
        return MMKVUtils.getString(KEY_LAST_HOME_DIALOG_DATE)
            ?.takeIf { it.isNotBlank() }
            ?: MMKVUtils.getString(KEY_LEGACY_LAST_HOME_REMIND_DATE)?.takeIf { it.isNotBlank() }
    }

    fun markHomeDialogShown(date: String) {
        MMKVUtils.put(KEY_LAST_HOME_DIALOG_DATE, date)
    }
}
