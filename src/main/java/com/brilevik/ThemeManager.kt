package com.brilevik

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

/** Dark or light theme, kept in the app settings. */
object ThemeManager {
    private const val KEY_THEME = "app_theme"

    enum class AppTheme(val key: String, val style: Int) {
        DARK("dark", R.style.Theme_BrileVik_Dark),
        LIGHT("light", R.style.Theme_BrileVik_Light);

        companion object {
            /** An unknown key gives the dark theme. */
            fun fromKey(key: String?): AppTheme = entries.find { it.key == key } ?: DARK
        }
    }

    /**
     * The theme is kept in the shared AppSettings file under KEY_THEME.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    fun getCurrentTheme(context: Context): AppTheme =
        AppTheme.fromKey(prefs(context).getString(KEY_THEME, null))

    fun setTheme(context: Context, theme: AppTheme) {
        // Takes effect only for activities created after this, since applyTheme runs in onCreate.
        prefs(context).edit().putString(KEY_THEME, theme.key).apply()
    }

    /** Called before super.onCreate so the first layout already uses the theme. */
    fun applyTheme(activity: Activity) {
        activity.setTheme(getCurrentTheme(activity).style)
    }
}

/** Colour int of a theme attribute. */
fun Context.themeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    // True follows references to the final value. An attribute missing from the theme leaves data
    // at 0.
    theme.resolveAttribute(attr, value, true)
    return value.data
}
