/*
 * Supplies the composition locals through which screens reach the shared AppState, the measured
 * layout, the current navigation level's cache and the live-reload flag, and draws the app's outer
 * frame and splash. Reading LocalApp or LocalLayout where nothing provides them throws their
 * error, so every screen must sit under the composable that provides them. The frame picks a side
 * rail or a bottom bar from LocalLayout's wide flag and builds one item per TABS entry. Each tap
 * goes to app.nav.tab, and the selected item follows app.nav.activeTab. The splash shows its text
 * at once and its logo only after loading.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.TABS
import de.beltevia.media.accent
import de.beltevia.media.textMuted

import jalvalix.composeapp.generated.resources.Res

import org.jetbrains.compose.resources.decodeToImageBitmap

/** Der App-Zustand für alle Bildschirme (App stellt ihn bereit). */
val LocalApp: ProvidableCompositionLocal<AppState> = staticCompositionLocalOf { error("LocalApp fehlt") }

/** Kleingeschriebene Schreibweise, dasselbe Objekt wie [LocalApp]. */
val localApp: ProvidableCompositionLocal<AppState>
    /**
     * Both this name and LocalApp would compile to the JVM getter getLocalApp, so this getter is
     * renamed to keep the two from clashing; Kotlin callers use the property name as usual.
     */
    @JvmName("getLocalAppAlias") get() = LocalApp

/** Geräteart und verfügbare Fläche (App misst sie mit BoxWithConstraints). */
val LocalLayout: ProvidableCompositionLocal<LayoutInfo> = compositionLocalOf { error("LocalLayout fehlt") }

/** Kleingeschriebene Schreibweise, dasselbe Objekt wie [LocalLayout]. */
val localLayout: ProvidableCompositionLocal<LayoutInfo>
    /**
     * Renamed for the same reason, since localLayout and LocalLayout would share the JVM getter
     * name getLocalLayout.
     */
    @JvmName("getLocalLayoutAlias") get() = LocalLayout

/** Zwischenspeicher der aktuellen Navigationsebene (NavEntry.cache). */
val LocalScreenCache: ProvidableCompositionLocal<MutableMap<String, Any>> =
    staticCompositionLocalOf { mutableMapOf() }

/** true, wenn der aktuelle Bildschirm bei Live-Meldungen neu laden soll. */
val LocalLiveReload: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Leiste mit "Zurück" über tieferen Ebenen. */
@Composable
fun BackBar(onBack: () -> Unit) {
    // The row spans the full width with only side padding, and the button sits at its start.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        TextButton(onClick = onBack, content = ComposableSingletonsComponents.backLabel)
    }
}

/** Startbildschirm: Logo und ein wechselnder Text darunter. */
@Composable
fun SplashScreen(text: String) {
    // Das Logo liegt im Klassenpfad; fehlt es, bleibt nur der Text.
    val logo by produceState<ImageBitmap?>(null) {
        // produceState starts at null and runs this block once in a coroutine. Any exception from
        // reading or decoding is caught by runCatching and leaves the value null, so a missing or
        // broken file does not crash the splash.
        value = runCatching { Res.readBytes("drawable/splash_logo.png").decodeToImageBitmap() }.getOrNull()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Until decoding finishes, and for good if it fails, nothing is drawn here and the
            // column holds only the text.
            logo?.let { Image(it, contentDescription = "Beltevia Media", modifier = Modifier.size(160.dp)) }
            // Side padding keeps long, centered messages away from the screen edges.
            Text(text, color = textMuted, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 24.dp))
        }
    }
}

/**
 * Rahmen der App: die Haupt-Tabs (Für dich, Bibliotheken, Suche, Anfragen, Profil) unten auf
 * schmalen Geräten, links als Leiste auf breiten; der Inhalt füllt den Rest.
 */
@Composable
fun WebShell(app: AppState, onLoggedOut: () -> Unit, content: @Composable () -> Unit) {
    // LocalLayout comes from compositionLocalOf, so reading current here recomposes the frame
    // whenever the provided layout changes.
    val layout = LocalLayout.current
    // Each tab is marked as selected only when its screen equals this value; if none matches, no
    // item is highlighted.
    val active = app.nav.activeTab
    // content() is called in a different branch in each mode, so when wide changes the content is
    // composed anew and state remembered inside it is not carried over.
    if (layout.wide) {
        Row(Modifier.fillMaxSize()) {
            // The rail fills the full height, and its width comes from the rail itself.
            NavigationRail(
                Modifier.fillMaxHeight(),
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                // One rail item per TABS entry, in list order. Tapping the tab that is already
                // active still calls app.nav.tab.
                TABS.forEach { t ->
                    NavigationRailItem(
                        selected = active == t.screen,
                        onClick = { app.nav.tab(t.screen) },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label) },
                        colors = NavigationRailItemDefaults.colors(indicatorColor = accent.copy(alpha = 0.3f)),
                    )
                }
            }
            // weight(1f) gives the content all the width left after the rail is measured.
            Box(Modifier.weight(1f).fillMaxHeight()) { content() }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            // Placed before the bar so it sits above it, and weight(1f) gives it the height that
            // the bar leaves.
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
            NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                // Bar items share the narrow width, so their labels are held to one line; rail
                // labels have no such limit.
                TABS.forEach { t ->
                    NavigationBarItem(
                        selected = active == t.screen,
                        onClick = { app.nav.tab(t.screen) },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(indicatorColor = accent.copy(alpha = 0.3f)),
                    )
                }
            }
        }
    }
}
