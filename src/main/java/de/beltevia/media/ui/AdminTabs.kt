package de.beltevia.media.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen

// Tab rows shown at the top of the admin screens and the request
// management screens for quick switching between their sections.

private val ADMIN_TABS: List<Pair<String, Screen>> = listOf(
    "Aktivität" to Screen.AdminActivity,
    "Bibliotheken" to Screen.AdminHome,
    "Einstellungen" to Screen.AdminSettings,
    "Nutzer" to Screen.AdminUsers,
    "Metadaten" to Screen.AdminMetadata,
    "Intro & Abspann" to Screen.AdminSegments,
    "Branding" to Screen.AdminBranding,
    "Mails" to Screen.AdminMailTemplates,
)

/** The admin tab that owns this screen, or null if it isn't an admin screen. */
private fun Screen.adminTab(): Screen? = when (this) {
    Screen.AdminActivity -> Screen.AdminActivity
    // Libraries and genres map to the hub so the Bibliotheken chip stays selected on them.
    Screen.AdminHome, Screen.AdminLibraries, Screen.AdminGenres -> Screen.AdminHome
    Screen.AdminSettings -> Screen.AdminSettings
    Screen.AdminUsers, Screen.AdminMail -> Screen.AdminUsers
    // The `is` branches match screens that carry arguments, so any series or video detail counts
    // as Metadaten.
    Screen.AdminMetadata, is Screen.AdminVideo, is Screen.AdminSeries,
    is Screen.AdminMetaSeries -> Screen.AdminMetadata
    Screen.AdminSegments, is Screen.AdminSegmentsSeries -> Screen.AdminSegments
    Screen.AdminBranding -> Screen.AdminBranding
    Screen.AdminMailTemplates -> Screen.AdminMailTemplates
    else -> null
}

fun Screen.showsAdminTabs(): Boolean = adminTab() != null

// Switches to the admin tab and resets it to its hub; unless the target is
// the hub itself, it is pushed on top so Back lands on the hub.
fun AppState.openAdmin(s: Screen) {
    nav.tab(Screen.AdminHome)
    // Only reset and push once the tab switch took effect; if the admin tab did not become active,
    // the current stack is left untouched.
    if (nav.activeTab == Screen.AdminHome) {
        // Pop down to depth 1, the tab root, so the new section never stacks on an older admin
        // path.
        while (nav.depth > 1) nav.back()
        if (s != Screen.AdminHome) nav.push(s)
    }
}

@Composable
fun AdminTabs(app: AppState) {
    val current = app.nav.current.adminTab()
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = LocalLayout.current.sidePadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ADMIN_TABS.forEach { (label, target) ->
            FilterChip(
                selected = current == target,
                onClick = {
                    if (current != target || app.nav.current != target) app.openAdmin(target)
                },
                label = { Text(label, softWrap = false, maxLines = 1) },
            )
        }
    }
}

// Two-section switch for the Bibliotheken tab.
@Composable
fun LibrariesSubTabs(app: AppState, genres: Boolean) {
    Row(
        Modifier.padding(horizontal = LocalLayout.current.sidePadding, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FilterChip(selected = !genres, onClick = {
            // At the tab root switch back to the hub; deeper down show the
            // libraries list in place of the current screen.
            if (genres) app.nav.replace(if (app.nav.depth == 1) Screen.AdminHome else Screen.AdminLibraries)
        }, label = { Text("Bibliotheken") })
        FilterChip(selected = genres, onClick = {
            if (!genres) app.nav.replace(Screen.AdminGenres)
        }, label = { Text("Genres") })
    }
}

private val MANAGE_TABS: List<Pair<String, Screen>> = listOf(
    "Anfragen" to Screen.ManageRequests,
    "Grenzen & Statistik" to Screen.AdminRequestLimits,
    "Telegram-Vorlagen" to Screen.AdminTelegram,
)

/**
 * Only the three listed screens themselves show this row; nothing nested under them does.
 */
fun Screen.showsManageTabs(): Boolean = MANAGE_TABS.any { it.second == this }

@Composable
fun ManageTabs(app: AppState) {
    val current = app.nav.current
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = LocalLayout.current.sidePadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        MANAGE_TABS.forEach { (label, target) ->
            FilterChip(
                selected = current == target,
                onClick = { if (current != target) app.nav.replace(target) },
                label = { Text(label, softWrap = false, maxLines = 1) },
            )
        }
    }
}
