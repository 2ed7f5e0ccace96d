package com.lorvetro.scanapp2

import android.content.Context

/**
 * The settings, kept in SharedPreferences. An empty apiUrl means the first setup has not been
 * done yet.
 */
class PreferencesManager(context: Context) {
    private val prefs = context.getSharedPreferences("scanapp_settings", Context.MODE_PRIVATE)

    var apiUrl: String
        get() = prefs.getString("api_url", "") ?: ""
        set(value) = prefs.edit().putString("api_url", value).apply()

    var apiKey: String
        get() = prefs.getString("api_key", "") ?: ""
        set(value) = prefs.edit().putString("api_key", value).apply()

    var soundEnabled: Boolean
        get() = prefs.getBoolean("sound_enabled", true)
        set(value) = prefs.edit().putBoolean("sound_enabled", value).apply()

    var vibrationEnabled: Boolean
        get() = prefs.getBoolean("vibration_enabled", true)
        set(value) = prefs.edit().putBoolean("vibration_enabled", value).apply()

    // The settings spinners find a scale by its string, so 1.0f must stay "1.0"
    var fontScale: Float
        get() = prefs.getFloat("font_scale", 1.0f)
        set(value) = prefs.edit().putFloat("font_scale", value).apply()

    var tableFontScale: Float
        get() = prefs.getFloat("table_font_scale", 1.0f)
        set(value) = prefs.edit().putFloat("table_font_scale", value).apply()
}
