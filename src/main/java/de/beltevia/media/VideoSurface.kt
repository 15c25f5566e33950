/*
 * Embeds the player's video output in Compose: rememberPlatformPlayer keeps one AndroidPlayer
 * across recompositions, and VideoSurface hosts a controller-less PlayerView bound to its
 * ExoPlayer. The view is built once per ExoPlayer, while fitMode only drives the resize mode.
 */
package de.beltevia.media

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@Composable
fun rememberPlatformPlayer(): PlatformPlayer {
    val ctx = LocalContext.current
    // The application context avoids tying the player to the activity.
    return remember { AndroidPlayer(ctx.applicationContext) }
}

@Composable
fun VideoSurface(player: PlatformPlayer, modifier: Modifier = Modifier) {
    // Any PlatformPlayer other than AndroidPlayer makes this cast throw.
    val native = player as AndroidPlayer
    val exo = native.exo
    val fit = native.fitMode.collectAsState()
    // Surface nur einmal pro ExoPlayer anlegen, nur den Resize-Mode dem
    // fitMode folgen lassen.
    val factory = remember(exo) {
        { c: Context ->
            PlayerView(c).apply {
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShutterBackgroundColor(Color.BLACK)
                // Keeps the last frame instead of the black shutter when the player is reset.
                setKeepContentOnPlayerReset(true)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                this.player = exo
            }
        }
    }
    // AndroidView reruns update when fit.value changes; unknown modes such as "fit" fall back to
    // RESIZE_MODE_FIT.
    val update = remember(fit) {
        { view: PlayerView ->
            view.resizeMode = when (fit.value) {
                "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    }
    AndroidView(
        factory = factory,
        modifier = modifier,
        update = update
    )
}
