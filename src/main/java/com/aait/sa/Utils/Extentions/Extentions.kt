/*
 * Gives app-wide access to the Application context and to user settings stored in a private
 * SharedPreferences file. Each getUserSettting call builds a new UserSettings over that same file.
 */
package com.aait.sa.Utils.Extentions

import android.content.Context
import com.aait.sa.App

fun getContext(): Context = App.instance

fun getUserSettting() = UserSettings(getContext())

/** The user's settings, kept in the app's SharedPreferences. */
class UserSettings(context: Context) {
    private val prefs = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)

    // Reads "ar" until a language is stored; the setter's apply writes in the background without
    // blocking.
    var language: String
        get() = prefs.getString("language", "ar")!!
        set(value) = prefs.edit().putString("language", value).apply()

    var device_Id: String
        get() = prefs.getString("device_Id", "")!!
        set(value) = prefs.edit().putString("device_Id", value).apply()
}
