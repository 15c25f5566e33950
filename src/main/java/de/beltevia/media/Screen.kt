package de.beltevia.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Alle Ziele der Navigation. Admin-Bildschirme erkennt man am Klassennamen ("Admin…").
 */
sealed class Screen {
    // Haupt-Tabs
    data object Home : Screen()
    data object Libraries : Screen()
    data object Search : Screen()
    data object Requests : Screen()
    data object Profile : Screen()

    // Stöbern
    data object Favorites : Screen()
    data object Recommendations : Screen()
    data class Library(val id: String, val name: String) : Screen()
    data class Movie(val id: String) : Screen()
    data class Episode(val id: String) : Screen()
    data class Series(val id: String) : Screen()
    data class Season(val seriesId: String, val number: Int) : Screen()
    data class Player(
        val videoId: String,
        val random: RandomRun? = null,
        val chained: Boolean = false,
        val autoPlay: Boolean = false,
    ) : Screen()
    data class UserList(val id: String) : Screen()
    /** type: "studio" oder "person". */
    data class People(val type: String, val name: String) : Screen()
    data class Person(val tmdbId: Int) : Screen()
    data class PersonLookup(val name: String, val tvdbPersonId: Int?, val seriesId: String?) : Screen()

    // Anfragen
    data class RequestList(val title: String, val key: String) : Screen()
    data class RequestBrowse(val type: String) : Screen()
    data class RequestDetail(val kind: String, val tmdbId: Int) : Screen()
    data class RequestTitle(
        val mediaType: String,
        val tmdbId: Int,
        val title: String,
        val posterUrl: String?,
        val meta: String?,
        val overview: String?,
    ) : Screen()
    data object MyRequests : Screen()
    data object AllRequests : Screen()
    data object ManageRequests : Screen()

    // Sonstiges
    data object Changelog : Screen()
    data object Suggestions : Screen()

    // Verwaltung
    data object AdminHome : Screen()
    data object AdminMailTemplates : Screen()
    data object AdminActivity : Screen()
    data object AdminLibraries : Screen()
    data object AdminSegments : Screen()
    data class AdminSegmentsSeries(val id: String, val title: String) : Screen()
    data object AdminGenres : Screen()
    data object AdminUsers : Screen()
    data object AdminMail : Screen()
    data object AdminSettings : Screen()
    data object AdminRequestLimits : Screen()
    data object AdminMetadata : Screen()
    data class AdminMetaSeries(val id: String, val title: String) : Screen()
    /** open: Reiter, der gleich geöffnet wird ("images", "identify", "delete"). */
    data class AdminVideo(val id: String, val open: String? = null) : Screen()
    data class AdminSeries(val id: String, val open: String? = null) : Screen()
    data object AdminBranding : Screen()
    data object AdminTelegram : Screen()
}

/** Ein Haupt-Tab der Navigation. */
class Tab(val screen: Screen, val label: String, val icon: ImageVector)

// Haupt-Tabs der Navigation.
val TABS = listOf(
    Tab(Screen.Home, "Für dich", Icons.Filled.Home),
    Tab(Screen.Libraries, "Bibliotheken", Icons.Filled.VideoLibrary),
    Tab(Screen.Search, "Suche", Icons.Filled.Search),
    Tab(Screen.Requests, "Anfragen", Icons.Filled.AddCircle),
    Tab(Screen.Profile, "Profil", Icons.Filled.Person),
)
