/*
 * Wraps one app-private SharedPreferences file, named from the package name plus
 * Constants.PREF_NAME, behind string and boolean accessors. init must run before any other member
 * except isInitialized, or the lateinit field throws UninitializedPropertyAccessException.
 */
package com.lanvanex.helpers

import android.content.Context
import android.content.SharedPreferences
import com.lanvanex.constants.Constants

object PreferencesManager {

    private lateinit var preferences: SharedPreferences
     fun init(context:Context) {
        val packageName = context.packageName
        val preferencesName = "$packageName.${Constants.PREF_NAME}"
        preferences =
            context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }

    val isInitialized: Boolean
        get() = this::preferences.isInitialized

    fun setStringValue(key: String, value: String) {
        // apply writes asynchronously, so reads in this process see the new value at once while
        // the disk write may still be pending.
        preferences.edit().putString(key, value).apply()
    }

    fun getStringValue(key: String, defaultValue: String): String? {
        return preferences.getString(key, defaultValue)
    }

    fun setBooleanValue(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getBooleanValue(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun containsKey(key: String): Boolean {
        return preferences.contains(key)
    }
}
