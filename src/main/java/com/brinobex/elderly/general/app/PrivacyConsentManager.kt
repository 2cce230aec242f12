/*
 * Stores privacy acceptance as a version number in SharedPreferences. Consent counts only when the
 * stored version equals CURRENT_VERSION, so raising that constant voids earlier acceptances.
 */
package com.brinobex.elderly.general.app

import android.content.Context

import com.blankj.utilcode.util.Utils

object PrivacyConsentManager {
    private const val PREFERENCES_NAME = "privacy_consent_preferences"
    private const val KEY_ACCEPTED_VERSION = "accepted_version"
    private const val CURRENT_VERSION = 1

    /**
     * A missing key reads as 0, which never equals CURRENT_VERSION.
     */
    fun hasConsent(context: Context = Utils.getApp()): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_ACCEPTED_VERSION, 0) == CURRENT_VERSION
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun grantConsent(context: Context = Utils.getApp()): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ACCEPTED_VERSION, CURRENT_VERSION)
            .commit()
    }
}
