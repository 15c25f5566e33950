/*
 * Shows a person's detail page, resolves a person reference into that page, and shows a "similar
 * titles" row for detail pages. PersonScreen loads the person once per id and lays everything out
 * in one lazy grid: a full-width header, the person's held movies and series, guest episodes, an
 * empty-state notice, and requestable titles capped at 30 until expanded. PersonLookupScreen asks
 * the server to resolve a name and optional ids, then swaps itself in the navigation stack for
 * either the person page or a people search. The screen-level composables read the shared app and
 * layout objects from composition locals.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.beltevia.media.Screen
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.PersonDetail
import de.beltevia.media.api.PersonRef
import de.beltevia.media.textMuted
import kotlinx.coroutines.ensureActive

/**
 * Person detail: photo and biography, the movies and series in Beltevia Media they appear in,
 * their guest episodes, and the titles from their filmography that can still be requested.
 */
@Composable
fun PersonScreen(tmdbId: Int) {
    val app = localApp.current
    val layout = localLayout.current
    LoadableContent(rememberLoad(tmdbId) {
        app.api.get<PersonDetail>("/api/persons/$tmdbId")
    }) { person ->
        val movies = person.items.filter { it.kind == "movie" }
        val series = person.items.filter { it.kind == "series" }
        // Kept inside the loaded content and starts false, so the grid gets at most 30 requestable
        // titles until the button below sets it.
        var showAll by remember { mutableStateOf(false) }
        // With 45 requestable titles, 30 cells are built and the button reads "Alle 45 anzeigen";
        // with 30 or fewer, the whole list is used and no button appears.
        val requestable = if (showAll) person.requestable else person.requestable.take(30)
        val cols = gridCells(layout.widthDp)
        LazyVerticalGrid(
            columns = cols, modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(layout.sidePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // maxLineSpan makes the header take a whole row whatever column count gridCells chose
            // for the current width.
            item(span = { GridItemSpan(maxLineSpan) }) { PersonHeader(person) }
            section("Filme in Beltevia Media", movies, person.roles) { app.nav.push(it.screen()) }
            section("Serien in Beltevia Media", series, person.roles) { app.nav.push(it.screen()) }
            if (person.episodes.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Heading("Folgen mit Gastauftritt (${person.episodes.size})")
                }
                // Every key in this grid must be unique, so episode keys get an "e" prefix and
                // requestable keys an "r" prefix, keeping them apart from the kind-plus-id keys of
                // the catalog sections.
                items(person.episodes.size, key = { "e" + person.episodes[it].id },
                    span = { GridItemSpan(maxLineSpan) }) { i ->
                    PersonEpisodeGridItem(person.episodes, app, layout)(this, i)
                }
            }
            // Counts only titles held in Beltevia Media. The requestable section below can still
            // appear under this message.
            if (movies.isEmpty() && series.isEmpty() && person.episodes.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("In Beltevia Media gibt es noch nichts mit ${person.name}.", color = textMuted)
                }
            }
            // Titles from the filmography that Beltevia Media does not hold yet; tapping one opens it
            // for requesting. Only the first 30 are shown until the user asks for all of them.
            if (person.requestable.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        Heading("Nicht in Beltevia Media – anfragbar (${person.requestable.size})")
                        Text("Antippen öffnet den Titel unter „Anfragen“, dort kannst du ihn anfragen.",
                            style = MaterialTheme.typography.bodySmall, color = textMuted)
                    }
                }
                // The key joins media type and tmdb id, so a movie and a series that share a tmdb
                // id still get distinct keys.
                items(requestable.size, key = { "r" + requestable[it].mediaType + requestable[it].tmdbId }) { i ->
                    PersonGridItem(requestable, app)(this, i)
                }
                // Once showAll is true both sizes match and the button drops out, so the list
                // cannot be collapsed again from here.
                if (requestable.size < person.requestable.size) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        NOutlinedButton(onClick = { showAll = true }) {
                            Text("Alle ${person.requestable.size} anzeigen")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds nothing for an empty list; otherwise it adds a full-width heading with the count, then one
 * grid cell per item with its role, if any, looked up in roles by the item's id.
 */
private fun LazyGridScope.section(title: String, catalog: List<CatalogItem>, roles: Map<String, String>,
                                  open: (CatalogItem) -> Unit) {
    if (catalog.isEmpty()) return
    item(span = { GridItemSpan(maxLineSpan) }) {
        Heading("$title (${catalog.size})")
    }
    items(catalog.size, key = { catalog[it].kind + catalog[it].id }) { i ->
        val item = catalog[i]
        Column {
            GridPosterCard(item.title, item.meta(), item.posterUrl, item.watched,
                item.menu(), item.seriesCounts()) { open(item) }
            // Role under the title, when known.
            roles[item.id]?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = textMuted,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun PersonHeader(person: PersonDetail) {
    val layout = localLayout.current
    // The portrait keeps a 2:3 ratio below, so its height follows this width: 270dp on wide
    // layouts, 165dp otherwise.
    val portraitW = if (layout.wide) 180.dp else 110.dp
    var expanded by remember { mutableStateOf(false) }
    val born = day(person.birthday)?.let { "geboren am $it" }
    val died = day(person.deathday)?.let { "gestorben am $it" }
    // A death date changes the wording, for example "im Alter von 80 Jahren" for someone who has
    // died and "80 Jahre" for someone living.
    val age = person.age?.let { a -> if (person.deathday != null) "im Alter von $a Jahren" else "$a Jahre" }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            NetImage(person.photoUrl, Modifier.width(portraitW).aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(person.name, fontWeight = FontWeight.Bold,
                    style = if (layout.wide) MaterialTheme.typography.headlineMedium
                    else MaterialTheme.typography.titleLarge)
                person.department?.let { Text(it, color = textMuted) }
                // listOfNotNull drops missing facts, so a birthday and age alone give "geboren am
                // 5.1.2001 · 23 Jahre", and with no facts the line is left out.
                val facts = listOfNotNull(born, died, age)
                if (facts.isNotEmpty()) {
                    Text(facts.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // let returns Unit from Text, which is not null, so the fallback text after ?: only
        // appears when the biography itself is null.
        person.biography?.let {
            // Tap to expand/collapse the biography.
            Text(it, style = MaterialTheme.typography.bodyMedium,
                maxLines = if (expanded) Int.MAX_VALUE else 8,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.clickable { expanded = !expanded })
        } ?: Text("Zu dieser Person gibt es noch keine deutsche Beschreibung.",
            style = MaterialTheme.typography.bodyMedium, color = textMuted)
    }
}

@Composable
private fun Heading(text: String) {
    // The top padding separates each heading from the grid cells of the section before it.
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 12.dp))
}

/**
 * Resolves a person from name, tvdb person id and series id to a tmdb id and then replaces itself
 * with the real [PersonScreen]. If that fails, it falls back to the people search for the name.
 */
@Composable
fun PersonLookupScreen(name: String, tvdbPersonId: Int?, seriesId: String?) {
    val app = localApp.current
    // The effect restarts whenever name, tvdb person id or series id changes, cancelling a lookup
    // that is still running.
    LaunchedEffect(name, tvdbPersonId, seriesId) {
        // Any failure of the request becomes null, which leads to the people search below rather
        // than to an error.
        val person = runCatching {
            app.api.get<PersonRef>("/api/persons/resolve",
                "name" to name, "tvdb_person_id" to tvdbPersonId, "series_id" to seriesId)
        }.getOrNull()
        // Left while the request ran (the effect was cancelled): replace nothing.
        ensureActive()
        app.nav.replace(
            if (person != null) Screen.Person(person.tmdbId) else Screen.People("person", name))
    }
    // The spinner stays until navigation replaces this screen.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** ISO date → German, "1990-09-29" → "29.9.1990". */
private fun day(iso: String?): String? {
    if (iso == null) return null
    // Input that does not split into exactly three parts is returned unchanged, and toInt drops
    // leading zeros, so "2001-01-05" becomes "5.1.2001".
    val p = iso.split("-")
    return if (p.size == 3) "${p[2].toInt()}.${p[1].toInt()}.${p[0]}" else iso
}

/** "More like this" beneath a detail page, keyed per title so it reloads when you change title. */
@Composable
fun SimilarRow(kind: String, id: String) {
    val app = localApp.current
    val layout = localLayout.current
    // A failed lookup just shows nothing — it must never block the page above it.
    val similar = rememberLoad("similar", kind, id) {
        runCatching {
            app.api.get<List<CatalogItem>>("/api/similar/$kind/$id")
        }.getOrElse { emptyList() }
    }.data ?: return
    // An empty result, including a failed request, draws no heading at all.
    if (similar.isEmpty()) return
    Column(modifier = Modifier.padding(top = 8.dp)) {
        // Any kind other than "movie" is labelled as series.
        Text(
            if (kind == "movie") "Ähnliche Filme" else "Ähnliche Serien",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = layout.sidePadding, vertical = 6.dp),
        )
        NRow(contentPadding = PaddingValues(horizontal = layout.sidePadding),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cells are keyed by id alone, so the list is assumed to hold each id only once.
            items(similar.size, key = { similar[it].id }) { i ->
                SimilarRowItem(similar, app)(this, i)
            }
        }
    }
}
