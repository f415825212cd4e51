/*
 * Holds the site address, host and support mailbox, and reads the installed app's version name,
 * returning an empty string when it is absent or the lookup throws.
 */
package com.brilevik

import android.content.Context

/** Константы сайта и версия приложения. */
object CloudConfig {
    const val SITE_URL = "https://site.example"
    const val SITE_HOST = "site.example"

    /** Написать разработчику (mailto). */
    const val SUPPORT_EMAIL = "support@site.example"

    fun appVersion(context: Context): String {
        return try {
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            pkg.versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
