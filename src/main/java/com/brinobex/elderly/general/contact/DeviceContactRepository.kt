/*
 * Reads the device's contacts through the ContactsContract provider. findUniquePhoneNumber looks
 * a name up, exact display names first and names containing it after, and answers a number only
 * when the matches hold exactly one (ignoring spaces and dashes); several different numbers count
 * as not found, so a call never goes to a guessed person.
 */
package com.brinobex.elderly.general.contact

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import cn.velravel.common.kt.logE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceContactRepository {

    suspend fun findUniquePhoneNumber(context: Context, name: String): ContactPhoneLookupResult = withContext(Dispatchers.IO) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return@withContext ContactPhoneLookupResult.PermissionDenied
        }
        val trimmed = name.trim()
        try {
            val numbers = phoneNumbers(context, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ?", trimmed)
                .ifEmpty { phoneNumbers(context, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?", "%$trimmed%") }
            val distinct = numbers.distinctBy { it.filter { c -> c.isDigit() || c == '+' } }
            if (distinct.size == 1) ContactPhoneLookupResult.Found(distinct.single()) else ContactPhoneLookupResult.NotFound
        } catch (e: Exception) {
            logE("读取通讯录失败：${e.message}", "DeviceContactRepository")
            ContactPhoneLookupResult.ReadFailed
        }
    }

    private fun phoneNumbers(context: Context, selection: String, argument: String): List<String> {
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            selection,
            arrayOf(argument),
            null,
        ) ?: throw IllegalStateException("通讯录不可用")
        return cursor.use {
            buildList {
                while (it.moveToNext()) it.getString(0)?.trim()?.takeIf(String::isNotEmpty)?.let(::add)
            }
        }
    }
}
