/*
 * Implements KeyValueStore on a private SharedPreferences file, holding every value as a string.
 */
package de.beltevia.media

import android.content.Context
import androidx.core.content.edit

internal class PrefsStore(ctx: Context) : KeyValueStore {
    private val prefs = ctx.getSharedPreferences("jalvalix", Context.MODE_PRIVATE)
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun set(key: String, value: String?) {
        // Null removes the key; edit applies the change asynchronously.
        prefs.edit { if (value == null) remove(key) else putString(key, value) }
    }
}
