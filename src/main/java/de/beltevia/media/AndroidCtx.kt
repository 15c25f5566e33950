/*
 * Holds the process-wide application context and a weakly held activity.
 */
package de.beltevia.media

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

object AndroidCtx {
    lateinit var app: Context
    var activity: WeakReference<Activity>? = null
}
