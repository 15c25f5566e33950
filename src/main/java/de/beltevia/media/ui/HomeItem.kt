package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Library
import de.beltevia.media.api.MediaItem

@Composable
fun HomeItem(items: List<Any?>, app: AppState, index: Int) {
    // Unchecked cast: each entry must be a Pair of a Library and its recent items, or this throws
    // ClassCastException.
    val (lib, recent) = items[index] as Pair<Library, List<MediaItem>>
                // The content-type lambda is remembered without keys, so one instance survives
                // every recomposition.
                SectionRow(lib.name, recent,
                    remember {
                        { item: MediaItem ->
                            when (item.type) {
                                "Movie" -> CT_MOVIE
                                "Series" -> CT_SERIES
                                else -> CT_OTHER
                            }
                        }
                    },
                    remember(app, lib) { {
                        // Remembered per app and library, so a different library gets a fresh
                        // handler.
                        app.nav.push(Screen.Library(lib.id, lib.name))
                    } }) { item ->
                    app.apiOrNull()?.let { api ->
                        MediaCard(item, api) {
                            // Anything other than Movie or Series opens as a season, and a missing
                            // seriesId becomes an empty string.
                            app.nav.push(
                                when (item.type) {
                                    "Movie" -> Screen.Movie(item.id)
                                    "Series" -> Screen.Series(item.id)
                                    else -> Screen.Season(
                                        item.id,
                                        item.seriesId ?: "",
                                        item.seasonId,
                                    )
                                },
                            )
                        }
                    }
                }
    }
