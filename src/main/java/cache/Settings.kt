package cache

import android.content.Context

/** Flags kept in the app's SharedPreferences file "settings". */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun setFlag(name: String, value: Boolean) {
        prefs.edit().putBoolean(name, value).apply()
    }
}
