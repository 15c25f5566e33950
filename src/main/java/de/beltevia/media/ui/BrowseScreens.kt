/*
 * Compose screens for browsing the media catalog: the home page, the library overview and a single
 * library, search, favorites, recommendations, a user's own list, a person's or studio's titles,
 * the add-to-list dialog and the fixed texts of the item menu. Most screens take AppState from
 * LocalApp and fetch JSON through app.api.get inside rememberLoad or a LaunchedEffect, usually
 * with app.refreshTick among the keys. The result is rendered in a LazyColumn or LazyVerticalGrid.
 * A tap pushes a Screen onto app.nav, and changes such as removing, renaming or saving are
 * launched on the screen's rememberCoroutineScope through suspend helpers. Where several kinds of
 * entries share one lazy list, the item keys get prefixes such as "b", "l", "m" or "e" to keep
 * them apart.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.accent
import de.beltevia.media.textMuted
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.ContinueItem
import de.beltevia.media.api.FavoriteName
import de.beltevia.media.api.Favorites
import de.beltevia.media.api.Library
import de.beltevia.media.api.ListVideo
import de.beltevia.media.api.PersonEpisode
import de.beltevia.media.api.RecoRow
import de.beltevia.media.api.RecoRows
import de.beltevia.media.api.SearchResult
import de.beltevia.media.api.UserList
import de.beltevia.media.api.UserListDetail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** So viele neue Titel zeigt „Für dich“ je Bibliothek. */
private const val HOME_ROW_SIZE = 20

/** Zeile über die ganze Rasterbreite (Überschriften, Einträge ohne Poster). */
private val fullLine: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

// ---------------------------------------------------------------- Für dich

/**
 * Startseite „Für dich“: „Weiterschauen“ und je Bibliothek (in der Reihenfolge des Nutzers) eine
 * Reihe der zuletzt hinzugefügten Titel. „Alle anzeigen“ öffnet die Bibliothek.
 */
@Composable
fun HomeScreen() {
    val app = LocalApp.current
    // This scope outlives single clicks and carries the removal request started from a
    // continue-watching card's menu.
    val scope = rememberCoroutineScope()
    // Die Bibliotheken (in der Reihenfolge des Nutzers) lädt sonst erst die erste Live-Meldung.
    LaunchedEffect(app.refreshTick) { reloadLibraries(app) }
    // This load is separate from the library rows below, so its result only decides whether the
    // "Weiterschauen" row exists and never holds back the catalog rows.
    val continuing = rememberLoad("continue", app.refreshTick) {
        app.api.get<List<ContinueItem>>("/api/continue-watching")
    }
    // Ein Titel kann in mehreren Bibliotheken stehen: jede Reihe fragt ihre Bibliothek ab.
    LoadableContent(rememberLoad("home", app.libraries, app.refreshTick) {
        // The requests run one library after another inside the map, and each pair keeps its
        // Library, so the rows can show name and id next to the catalog.
        app.libraries.map { lib ->
            lib to app.api.get<List<CatalogItem>>("/api/catalog", "library_id" to lib.id)
        }
    }) { catalogs ->
        // Leere Bibliotheken bekommen keine Reihe.
        val rows = remember(catalogs) {
            // Each catalog is sorted with AddedAtDescendingComparator and cut to HOME_ROW_SIZE. A
            // library with 35 titles yields 20 cards, one with 5 keeps all 5, and one with 0 is
            // dropped by the filter.
            catalogs.map { (lib, catalog) ->
                lib to catalog.sortedWith(AddedAtDescendingComparator()).take(HOME_ROW_SIZE)
            }.filter { it.second.isNotEmpty() }
        }
        // While loading or after an error, data is null and becomes an empty list, so the row is
        // simply left out.
        val cont = continuing.data.orEmpty()
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            if (cont.isNotEmpty()) {
                item(key = "continue") {
                    SectionRow("Weiterschauen", cont) { c ->
                        ContinueCard(app, c) { scope.launch { deleteContinueItem(app, c) } }
                    }
                }
            }
            // There is one lazy item per non-empty library row, keyed by the library id through
            // HomeItemKey.
            items(
                rows.size,
                key = HomeItemKey({ it.first.id }, rows),
                contentType = HomeItemContentType(HomeNullItemKey, rows),
            ) { HomeItem(rows, app, it) }
        }
    }
}

/** Karte in „Weiterschauen“ mit Fortschritt; ihr Menü bietet zusätzlich das Entfernen an. */
@Composable
private fun ContinueCard(app: AppState, c: ContinueItem, onRemove: () -> Unit) {
    // Continue entries without a videoId fall back to their own id for navigation and the menu.
    val videoId = c.videoId ?: c.id
    val episode = c.mediaType == "episode"
    val target = MenuTarget(c.mediaType, videoId, c.title, c.seriesId, c.seriesTitle, c.seasonNumber)
    // Only mediaType "episode" opens the episode page. Every other type opens Screen.Movie with
    // the same id.
    val open: () -> Unit = { app.nav.push(if (episode) Screen.Episode(videoId) else Screen.Movie(videoId)) }
    // WithItemMenu receives the open action and onRemove, and hands back a modifier that the
    // column applies, so both the card's click and its menu act on this target.
    WithItemMenu(target, open, onRemove) { clickModifier ->
        Column(Modifier.width(LocalLayout.current.posterWidth).then(clickModifier)) {
            // The poster wins over the still image. The box is always 2:3 and clipped, so cards
            // keep the same height when both URLs are null.
            NetImage(c.posterUrl ?: c.stillUrl, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)))
            val duration = c.durationSeconds
            // Without a positive duration the bar is skipped, which also avoids dividing by zero.
            if (duration != null && duration > 0) {
                LinearProgressIndicator(
                    progress = { (c.positionSeconds / duration).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = accent,
                )
            }
            // For episodes the large line shows the series title, falling back to the episode
            // title. The episode number and title follow below.
            Text(
                if (episode) c.seriesTitle ?: c.title else c.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
            if (episode) {
                // Missing numbers print as "?". Season 2 without an episode number gives "S2 E? ·
                // " followed by the title.
                Text(
                    "S${c.seasonNumber ?: "?"} E${c.episodeNumber ?: "?"} · ${c.title}",
                    style = MaterialTheme.typography.bodySmall,
                    color = textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ---------------------------------------------------------------- Bibliotheken

/** Reiter „Bibliotheken“: die Bibliotheken, Favoriten und Empfehlungen und „Meine Listen“. */
@Composable
fun LibrariesScreen() {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // Null means not yet loaded. It is read through orEmpty, so no list rows show until
    // loadUserLists has filled it.
    val lists = remember { mutableStateOf<List<UserList>?>(null) }
    // User lists also reload on liveTick, while the libraries in the next effect only follow
    // refreshTick.
    LaunchedEffect(app.refreshTick, app.liveTick) { loadUserLists(app, lists) }
    LaunchedEffect(app.refreshTick) { reloadLibraries(app) }
    var newName by remember { mutableStateOf("") }
    val libs = app.libraries
    val own = lists.value.orEmpty()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item(content = libraryHeaderItem)
        items(
            libs.size,
            key = LibrariesItemKey({ "b" + it.id }, libs),
            contentType = LibrariesContentType(LibrariesNoKey, libs),
        ) { LibrariesListItem(libs, app).Content(this, it) }
        // Favorites and recommendations are fixed entries between the libraries and the user
        // lists.
        item { ListEntry("Favoriten") { app.nav.push(Screen.Favorites) } }
        item { ListEntry("Empfehlungen") { app.nav.push(Screen.Recommendations) } }
        item(content = listsHeaderItem)
        items(
            own.size,
            key = LibrariesItemKey({ "l" + it.id }, own),
            contentType = LibrariesItemContentType(LibrariesItemNoKey, own),
        ) { UserListItem(own, app).Content(this, it) }
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = layout.sidePadding, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    newName, { newName = it }, Modifier.weight(1f),
                    label = { Text("Neue Liste") }, singleLine = true,
                )
                // The name is trimmed and the field cleared before the request starts, so the text
                // is gone whatever createList then does. The enabled check guarantees the trimmed
                // name is never empty.
                NOutlinedButton(
                    onClick = {
                        val name = newName.trim()
                        newName = ""
                        scope.launch { createList(app, name) }
                    },
                    enabled = newName.isNotBlank(),
                ) { Text("Anlegen") }
            }
        }
    }
}

/** Lädt die Bibliotheken neu; bei einem Fehler bleibt die alte Liste stehen. */
private suspend fun reloadLibraries(app: AppState) {
    // runCatching swallows any failure, leaving app.libraries as it was, so screens keep their
    // previous rows instead of showing an error.
    runCatching { app.libraries = app.api.get<List<Library>>("/api/libraries") }
}

/** Eine Bibliothek in der Übersicht; Antippen öffnet sie. */
class LibrariesListItem(private val items: List<Library>, private val app: AppState) {
    /**
     * index comes from the items() call above and always lies within 0 until items.size.
     */
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // The click handler is remembered per app and library, and rebuilt only when either of
        // them changes.
        ListEntry(it.name, onClick = remember(app, it) { OpenLibraryAction(app, it) })
    }
}

// ---------------------------------------------------------------- Bibliothek

/**
 * Eine Bibliothek als Posterraster: „Neueste“ oder „A–Z“, wahlweise nur „Ungesehen“, rechts die
 * A–Z-Leiste (ein Buchstabe schaltet auf A–Z und springt hin) und „🎲 Zufallsfilm“.
 */
@Composable
fun LibraryScreen(id: String, name: String) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // Sort order and the unseen filter are saveable, so they survive recreation. The pending
    // letter and the dialog flag are plain remember and start empty.
    val sortAz = rememberSaveable { mutableStateOf(false) }
    val unseen = rememberSaveable { mutableStateOf(false) }
    // Holds a letter tapped in the A–Z bar until scrollToPendingLetter can act on it.
    val pendingLetter = remember { mutableStateOf<String?>(null) }
    var randomOpen by remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    // Für Serien-Bibliotheken gibt es keinen Zufallsfilm.
    val seriesLibrary = app.libraries.firstOrNull { it.id == id }?.mediaType == "series"
    LoadableContent(rememberLoad("catalog", id, app.refreshTick) {
        app.api.get<List<CatalogItem>>("/api/catalog", "library_id" to id)
    }) { catalog ->
        val shown = remember(catalog, id, sortAz.value, unseen.value) {
            catalog.filter { !unseen.value || !it.watched }
                .sortedWith(if (sortAz.value) SortKeyComparator() else ThenBySortKeyComparator(AddedAtDescendingComparator()))
        }
        // These letters tell AlphaIndex which entries exist in the current list.
        val letters = remember(shown) { shown.map { alphaLetterOf(it.sortKey()) }.toSet() }
        // Erste Position je Buchstabe; nur in der A–Z-Sortierung hat sie einen Sinn.
        val firstIndex = remember(shown) {
            // This reads sortAz without keying on it, which works because shown is keyed on sortAz
            // and changes with it. putIfAbsent keeps the first index per letter: if sort keys
            // "Alien", "Amelie", "Brazil" map to A, A, B, the map is A→0, B→2.
            if (!sortAz.value) emptyMap<String, Int>()
            else buildMap { shown.forEachIndexed { i, c -> putIfAbsent(alphaLetterOf(c.sortKey()), i) } }
        }
        // A letter tap sets pendingLetter and sortAz together. At first firstIndex may still be
        // the empty map of the newest order. Once shown is re-sorted, the new firstIndex restarts
        // this effect, so both values are keys.
        LaunchedEffect(pendingLetter.value, firstIndex) {
            scrollToPendingLetter(firstIndex, pendingLetter, gridState, sortAz)
        }
        Column(Modifier.fillMaxSize()) {
            Header(name)
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = layout.sidePadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilterChip(selected = !sortAz.value, onClick = { sortAz.value = false }, label = newestText)
                FilterChip(selected = sortAz.value, onClick = { sortAz.value = true }, label = alphaZText)
                FilterChip(selected = unseen.value, onClick = { unseen.value = !unseen.value }, label = unseenText)
                // Offered only when the library is not a series library.
                if (!seriesLibrary) AssistChip(onClick = { randomOpen = true }, label = randomFilmText)
            }
            // weight gives the grid and the letter bar all height below the header and chips.
            Row(Modifier.weight(1f).fillMaxWidth()) {
                LibraryGrid(shown, app, gridState, Modifier.weight(1f))
                // With an empty list there is no letter bar, for instance when "Ungesehen" filters
                // everything out.
                if (shown.isNotEmpty()) {
                    // onLetter switches to A–Z as well, because the letter positions in firstIndex
                    // only exist in that order.
                    AlphaIndex(
                        available = letters,
                        current = currentLetter(shown, gridState, sortAz.value),
                        onLetter = {
                            pendingLetter.value = it
                            sortAz.value = true
                        },
                    )
                }
            }
        }
    }
    // The dialog gets this library's id and name and closes itself through onDismiss.
    if (randomOpen) RandomDialog(libraryId = id, scopeName = name, onDismiss = { randomOpen = false })
}

@Composable
private fun LibraryGrid(shown: List<CatalogItem>, app: AppState, gridState: LazyGridState, modifier: Modifier) {
    val layout = LocalLayout.current
    // The column count comes from gridCells for the current width. Every poster occupies exactly
    // one cell, as the span lambda below returns GridItemSpan(1).
    LazyVerticalGrid(
        columns = gridCells(layout.widthDp),
        modifier = modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(layout.sidePadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(
            shown.size,
            key = LibraryScreenItemKey({ it.id }, shown),
            span = LibraryScreenSpan({ _, _ -> GridItemSpan(1) }, shown),
            contentType = LibraryScreenContentType(LibraryScreenNoKey, shown),
        ) { LibraryScreenGridItem(shown, app).Content(this, it) }
    }
}

/** Buchstabe des obersten sichtbaren Titels, nur in der A–Z-Sortierung. */
@Composable
private fun currentLetter(shown: List<CatalogItem>, gridState: LazyGridState, az: Boolean): String? {
    // derivedStateOf reads firstVisibleItemIndex, so scrolling only triggers recomposition when
    // the resulting letter changes, not on every index step.
    val letter by remember(shown, az) {
        derivedStateOf {
            // Outside A–Z the result is null. getOrNull also gives null when the index lies beyond
            // shown, for example right after the list shrank.
            if (!az) null else shown.getOrNull(gridState.firstVisibleItemIndex)?.let { alphaLetterOf(it.sortKey()) }
        }
    }
    return letter
}

// ---------------------------------------------------------------- Suche

/** Reiter „Suche“: Filme, Serien, Folgen und Personen zum eingegebenen Text. */
@Composable
fun SearchScreen() {
    val app = LocalApp.current
    val layout = LocalLayout.current
    var query by rememberSaveable { mutableStateOf("") }
    // The trimmed text is the load key, so "dune" and "dune " share one request and blank input
    // counts as empty.
    val q = query.trim()
    val result = rememberLoad("search", q, app.refreshTick) {
        // An empty query yields null, and nothing below the field is drawn.
        if (q.isEmpty()) null
        else {
            // Erst suchen, wenn eine Weile nicht getippt wurde.
            delay(300)
            app.api.get<SearchResult>("/api/search", "q" to q)
        }
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(horizontal = layout.sidePadding, vertical = 8.dp),
            placeholder = searchHint, leadingIcon = searchIcon, singleLine = true,
        )
        val r = result.data
        if (q.isNotEmpty() && r != null) {
            // Any kind other than "series" lands under "Filme".
            val movies = r.items.filter { it.kind != "series" }
            val series = r.items.filter { it.kind == "series" }
            LazyVerticalGrid(
                columns = gridCells(layout.widthDp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(layout.sidePadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (movies.isNotEmpty()) {
                    item(span = fullLine) { Header("Filme") }
                    items(
                        movies.size,
                        key = SearchKey({ "m" + (it as CatalogItem).id }, movies),
                        span = SearchSpan({ _, _ -> GridItemSpan(1) }, movies),
                        contentType = SearchContentType(SearchNoKey, movies),
                    ) { SearchMoviePosterContent(movies, app)(this, it) }
                }
                if (series.isNotEmpty()) {
                    item(span = fullLine) { Header("Serien") }
                    items(
                        series.size,
                        key = SearchSeriesKey({ "s" + (it as CatalogItem).id }, series),
                        span = SearchSeriesSpan({ _, _ -> GridItemSpan(1) }, series),
                        contentType = SearchSeriesContentType(SearchSeriesNoKey, series),
                    ) { SearchPosterContent(series, app)(this, it) }
                }
                if (r.episodes.isNotEmpty()) {
                    item(span = fullLine) { Header("Folgen") }
                    items(r.episodes.size, key = { "e" + r.episodes[it].id }) { i ->
                        val e = r.episodes[i]
                        GridPosterCard(
                            title = e.title,
                            meta = listOfNotNull(e.seriesTitle, "S${e.seasonNumber ?: "?"} E${e.episodeNumber ?: "?"}").joinToString(" · "),
                            posterUrl = e.stillUrl,
                            watched = e.watched,
                            menu = MenuTarget("episode", e.id, e.title, e.seriesId, e.seriesTitle, e.seasonNumber, watched = e.watched),
                            onClick = { app.nav.push(Screen.Episode(e.id)) },
                        )
                    }
                }
                if (r.people.isNotEmpty()) {
                    item(span = fullLine) { Header("Personen") }
                    // People are plain names here, so the name itself forms the key and the People
                    // screen argument. Each one takes a full grid line.
                    items(r.people.size, key = { "p" + r.people[it] }, span = { GridItemSpan(maxLineSpan) }) { i ->
                        ListEntry(r.people[i]) { app.nav.push(Screen.People("person", r.people[i])) }
                    }
                }
                // The empty notice appears only when all three result lists are empty.
                if (r.items.isEmpty() && r.episodes.isEmpty() && r.people.isEmpty()) {
                    item(span = fullLine, content = nothingFoundText)
                }
            }
        } else if (q.isNotEmpty() && result.error != null) {
            Text(result.error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(layout.sidePadding))
        }
    }
}

// ---------------------------------------------------------------- Favoriten

/** Favoriten: Filme, Serien und Folgen als Raster, darunter Personen und Studios. */
@Composable
fun FavoritesScreen() {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    LoadableContent(rememberLoad("favorites", app.refreshTick) { app.api.get<Favorites>("/api/favorites") }) { fav ->
        LazyVerticalGrid(
            columns = gridCells(layout.widthDp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(layout.sidePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(span = fullLine, content = favoritesHeader)
            // The key combines mediaType and videoId, so a movie and an episode with the same id
            // do not collide.
            items(fav.videos.size, key = { "v" + fav.videos[it].mediaType + fav.videos[it].videoId }) {
                FavoriteGridItem(fav.videos, app)(this, it)
            }
            // People and studios get keys prefixed with their type, so both sections can share the
            // grid.
            favoriteNames("Personen", "person", fav.people, app, scope)
            favoriteNames("Studios", "studio", fav.studios, app, scope)
        }
    }
}

/** Gespeicherte Personen oder Studios: Antippen zeigt ihre Titel, „Entfernen“ löscht den Favoriten. */
private fun LazyGridScope.favoriteNames(title: String, type: String, names: List<FavoriteName>, app: AppState, scope: CoroutineScope) {
    // An empty list adds neither a header nor rows.
    if (names.isEmpty()) return
    item(span = fullLine) { Header(title) }
    items(names.size, key = { type + names[it].id }, span = { GridItemSpan(maxLineSpan) }) { i ->
        val f = names[i]
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ListEntry(f.name) { app.nav.push(Screen.People(type, f.name)) } }
            // Removal runs in the screen's scope passed in from FavoritesScreen.
            TextButton(onClick = { scope.launch { deleteFavorite(app, f) } }) { Text("Entfernen") }
        }
    }
}

// ---------------------------------------------------------------- Empfehlungen

/** Empfehlungen: Reihen mit Filmen und Serien, unter jedem Titel der Grund. */
@Composable
fun RecommendationsScreen() {
    val app = LocalApp.current
    LoadableContent(rememberLoad("recommendations", app.refreshTick) {
        app.api.get<RecoRows>("/api/recommendations")
    }) { reco ->
        val rows = reco.movie + reco.series
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            item { Header("Empfehlungen") }
            items(
                rows.size,
                key = RecommendationsKey({ (it as RecoRow).key }, rows),
                contentType = RecommendationsContentType(RecommendationsNoKey, rows),
            ) { RecommendationsRowContent(rows, app)(this, it) }
        }
    }
}

// ---------------------------------------------------------------- Eigene Liste

/** Eine eigene Liste als Raster: langes Drücken entfernt einen Titel; umbenennen und löschen. */
@Composable
fun UserListScreen(id: String) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // A local counter used as a load key and handed to deleteListItem and UserListRenameAction, so
    // anything that changes it also changes the key of the list request.
    val tick = remember { mutableStateOf(0) }
    // A non-null video opens the removal dialog below. UserListItemContent receives this state to
    // set it.
    val removeItem = remember { mutableStateOf<ListVideo?>(null) }
    // Null means the rename dialog is closed. Otherwise it holds the text being edited.
    var renaming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf(false) }
    LoadableContent(rememberLoad(id, tick.value, app.refreshTick) {
        app.api.get<UserListDetail>("/api/lists/$id")
    }) { list ->
        val videos = list.videos
        LazyVerticalGrid(
            columns = gridCells(layout.widthDp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(layout.sidePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(span = fullLine) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(list.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("${videos.size} Titel", color = textMuted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Opening the rename dialog seeds it with the current name.
                        NOutlinedButton({ renaming = list.name }) { Text("Umbenennen") }
                        NOutlinedButton({ deleting = true }) { Text("Liste löschen") }
                    }
                }
            }
            items(
                videos.size,
                key = UserListItemKey({ it.id }, videos),
                span = UserListItemSpan({ GridItemSpan(1) }, videos),
                contentType = UserListItemContentType(UserListItemNullKey, videos),
            ) { UserListItemContent(videos, app, removeItem)(this, it) }
        }
        // The dialog is cleared before the request starts, so it closes at once whatever
        // deleteListItem does.
        removeItem.value?.let { video ->
            ConfirmDialog(
                "Aus der Liste entfernen?", "„${video.title}“ wird aus „${list.name}“ entfernt.", "Entfernen",
                onDismiss = { removeItem.value = null },
            ) {
                removeItem.value = null
                scope.launch { deleteListItem(app, id, video, tick) }
            }
        }
        if (deleting) {
            ConfirmDialog(
                "Liste löschen?", "„${list.name}“ wird gelöscht. Die Titel selbst bleiben.", "Löschen",
                onDismiss = { deleting = false },
            ) {
                deleting = false
                // The delete action gets the app and the list id, and runs in the screen scope
                // after the dialog has closed.
                scope.launch { UserListDeleteAction(app, id)() }
            }
        }
        renaming?.let { name ->
            AlertDialog(
                onDismissRequest = { renaming = null },
                title = { Text("Liste umbenennen") },
                text = { OutlinedTextField(name, { renaming = it }, singleLine = true, label = { Text("Name") }) },
                confirmButton = {
                    TextButton(
                        enabled = name.isNotBlank(),
                        onClick = {
                            renaming = null
                            scope.launch { UserListRenameAction(app, id, name.trim(), tick)() }
                        },
                    ) { Text("Speichern") }
                },
                dismissButton = { TextButton(onClick = { renaming = null }) { Text("Abbrechen") } },
            )
        }
    }
}

// ---------------------------------------------------------------- Person / Studio

/** Alle Titel einer Person oder eines Studios; als Favorit speicherbar. */
@Composable
fun PeopleScreen(type: String, name: String) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // The flag starts false for every type and name and is handed to saveFavorite. Once it is
    // true, the button is disabled and shows the filled heart.
    val saved = remember(type, name) { mutableStateOf(false) }
    LoadableContent(rememberLoad(type, name, app.refreshTick) {
        app.api.get<PeopleResult>("/api/people", "type" to type, "name" to name)
    }) { result ->
        val items = result.items
        val episodes = result.episodes
        LazyVerticalGrid(
            columns = gridCells(layout.widthDp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(layout.sidePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(span = fullLine) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // The count covers only the titles in items. Episodes are listed separately
                    // below.
                    Text(if (type == "studio") "Studio · ${items.size} Titel" else "Person · ${items.size} Titel", color = textMuted)
                    NOutlinedButton(
                        onClick = { scope.launch { saveFavorite(app, type, name, saved) } },
                        enabled = !saved.value,
                    ) { Text(if (saved.value) "♥  Als Favorit gespeichert" else "♡  Als Favorit speichern") }
                }
            }
            // Titles use plain ids as keys, while episodes are prefixed with "e" and take a full
            // line each.
            items(items.size, key = { items[it].id }) { PeopleScreenGridItem(app, items, it) }
            if (episodes.isNotEmpty()) {
                item(span = fullLine) { Header("Folgen") }
                items(episodes.size, key = { "e" + episodes[it].id }, span = { GridItemSpan(maxLineSpan) }) {
                    PersonEpisodeGridItem(episodes, app, layout)(this, it)
                }
            }
        }
    }
}

/** Antwort von /api/people: Titel und Folgen einer Person oder eines Studios. */
@Serializable
private class PeopleResult(val items: List<CatalogItem> = emptyList(), val episodes: List<PersonEpisode> = emptyList())

// ---------------------------------------------------------------- Zur Liste hinzufügen

/**
 * Listenauswahl der Detailseite: eine vorhandene Liste antippen oder eine neue anlegen. [onDismiss]
 * bekommt die Meldung für die Statuszeile, beim Abbrechen null.
 */
@Composable
fun AddToListDialog(itemId: String, onDismiss: (String?) -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    /**
     * Null shows the loading text. The loaded lists replace it as clickable rows.
     */
    val lists = remember { mutableStateOf<List<UserList>?>(null) }
    val newName = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    /**
     * Keyed on Unit, the lists load once each time the dialog enters composition.
     */
    LaunchedEffect(Unit) { loadUserLists(app, lists) }
    AlertDialog(
        onDismissRequest = { onDismiss(null) },
        title = { Text("Zur Liste hinzufügen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val l = lists.value
                if (l == null) Text("Lädt …", color = textMuted)
                // Tapping a list hands its id and name to addToListAdd together with onDismiss and
                // the error state. The name lets the status message mention the list.
                l?.forEach { list ->
                    Text(
                        "${list.name} (${list.itemCount})",
                        Modifier.fillMaxWidth()
                            .clickable { addToListAdd(scope, app, itemId, onDismiss, error, list.id, list.name) }
                            .padding(vertical = 10.dp),
                    )
                }
                OutlinedTextField(
                    newName.value, { newName.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Neue Liste") }, singleLine = true,
                )
                // Errors from adding stay inside the dialog, so the user can pick another list or
                // retry.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = newName.value.isNotBlank(),
                onClick = { scope.launch { addToListRequest(app, newName, scope, itemId, onDismiss, error) } },
            ) { Text("Anlegen & hinzufügen") }
        },
        dismissButton = { TextButton(onClick = { onDismiss(null) }) { Text("Abbrechen") } },
    )
}

// ---------------------------------------------------------------- Menütexte (ItemMenu)

@Composable
fun PlayLabel() { Text("▶  Abspielen") }

@Composable
fun ShowScreenLabel() { Text("Details anzeigen") }

@Composable
fun SeasonLabel() { Text("Zur Staffel") }

@Composable
fun SeriesLabel() { Text("Zur Serie") }

@Composable
fun AddToListLabel() { Text("+  Zur Liste hinzufügen") }

/**
 * This label goes with the onRemove action that ContinueCard hands to WithItemMenu, so it only
 * makes sense for continue-watching entries.
 */
@Composable
fun RemoveLabel() { Text("Aus „Weiterschauen“ entfernen") }

@Composable
fun ImagesLabel() { Text("Bilder") }

@Composable
fun IdentifyLabel() { Text("Identifizieren") }

@Composable
fun EditSeriesLabel() { Text("Intro & Abspann") }

@Composable
fun DeleteVideoLabel() { Text("Video löschen …") }

/**
 * Unlike the other labels, this heading is bold and leads with a back arrow.
 */
@Composable
fun ListsHeaderLabel() { Text("‹  Zur Liste hinzufügen", fontWeight = FontWeight.Bold) }
