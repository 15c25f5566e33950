package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.beltevia.media.api.Api
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/** App-wide state shared across screens. */
class AppState(val store: KeyValueStore) {
    val api = Api(store)
    val nav = Navigator()

    var me by mutableStateOf<Me?>(null)
    var libraries by mutableStateOf<List<Library>>(emptyList())
    var searchTick by mutableStateOf(0)

    /** Last catalog load. */
    var catalog by mutableStateOf<List<CatalogItem>>(emptyList())
    /**
     * A plain field, not Compose state, so changing it triggers no recomposition.
     */
    var catalogPreloaded = false

    var refreshTick by mutableStateOf(0)
    var liveTick by mutableStateOf(0)
    var switchEpoch by mutableStateOf(0)
    var addEpoch by mutableStateOf(0)
    /**
     * Not snapshot state; changes here are not observed by the UI.
     */
    val randomHistory = ArrayDeque<String>()
    var chainSeconds = 0.0

    /** Preferred stream quality; "auto" unless set. */
    var qualityPref: String
        get() = store.get("quality") ?: "auto"
        set(v) { store.set("quality", v) }

    /** Default subtitle preference; "auto" unless set. */
    var subtitlePref: String
        get() = store.get("subtitles") ?: "auto"
        set(v) { store.set("subtitles", v) }

    /** Direct Play: on unless stored as "false". */
    var directPlay: Boolean
        get() = store.get("direct_play") != "false"
        set(v) { store.set("direct_play", v.toString()) }

    /** Latest release, if it's newer than the installed build. */
    suspend fun checkUpdate(): AppRelease? {
        // Without a manifest path no request is made and no update is reported.
        val path = updateManifest ?: return null
        return try {
            val r = api.http.get("${api.baseUrl}$path")
            // A non-success status yields null rather than an error.
            if (!r.status.isSuccess()) return null
            val release = api.json.decodeFromString<AppRelease>(r.bodyAsText())
            // Only a strictly higher version code counts; an equal one yields null.
            if (release.versionCode > appVersionCode) release else null
        } catch (e: Exception) { null }
    }
}
