/*
 * Hosts the Compose UI, stores the app context and a weak activity reference in AndroidCtx, and
 * mirrors start and stop into AppVisibility.
 */
package de.beltevia.media

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidCtx.app = applicationContext
        AndroidCtx.activity = WeakReference(this)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        setContent { App() }
    }

    /**
     * Going false makes runLive's collectLatest cancel its live connection; true on start
     * reconnects it.
     */
    override fun onStart() { super.onStart(); AppVisibility.visible.value = true }
    override fun onStop() { super.onStop(); AppVisibility.visible.value = false }
    override fun onResume() {
        super.onResume()
        // Set again on each resume so the weak reference names the instance now in front.
        AndroidCtx.activity = WeakReference(this)
    }
}
