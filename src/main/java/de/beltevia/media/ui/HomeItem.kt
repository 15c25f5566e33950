/*
 * Draws one home-screen section for the entry at index: a library's name with its recent catalog
 * items, where the header action opens that library's screen.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library

@Composable
fun HomeItem(items: List<Any?>, app: AppState, index: Int) {
    // The entry at index must be a Pair of Library and catalog item list, or the cast throws.
    val (lib, recent) = items[index] as Pair<Library, List<CatalogItem>>
                // remember keeps one header lambda until app or lib changes.
                SectionRow(lib.name, recent,
                    remember(app, lib) { {
                        app.nav.push(Screen.Library(lib.id, lib.name))
                    } }) { item ->
                    // The card opens the item's own screen (movie or series).
                    HomeCatalogCard(app)(item)
                }
    }
