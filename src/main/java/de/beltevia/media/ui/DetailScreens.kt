package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.beltevia.media.Background
import de.beltevia.media.api.CastMember

@Composable
private fun DetailScaffold(
    backdrop: String?,
    poster: String?,
    posterIsStill: Boolean,
    overline: String?,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    actions: @Composable () -> Unit,
    description: String?,
    cast: List<CastMember>?,
    extra: (LazyListScope.() -> Unit)? = null,
    castSeriesId: String? = null,
    improveHint: String? = null,
    onImprove: (() -> Unit)? = null,
) {
    val ui = LocalLayout.current
    val sideEmbracing = ui.sidePadding
    LazyColumn(Modifier.fillMaxSize()) {
        // Backdrop (oder Poster-Fallback) + Verlauf in den Hintergrund
        item {
            Box {
                // Without a backdrop the poster fills the header. Height is the smaller of a
                // width-based ratio (3:7 wide, 9:16 otherwise) and 42% of screen height; at
                // 1280×720dp wide that is min(548.6, 302.4) = 302.4dp.
                NetImage(
                    backdrop ?: poster,
                    Modifier
                        .fillMaxWidth()
                        .height(
                            minOf(
                                ui.widthDp * (if (ui.wide) 3f / 7f else 9f / 16f),
                                ui.heightDp * 0.42f
                          ))
                )
                // Sized to the image and fading from translucent black into Background, so the
                // header blends into the page.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0x33000000), Background)
                            )
                        )
                )
            }
        }
        // Poster + Text
        item {
            // The offset pulls the text block 36dp up over the backdrop's faded edge. Offset does
            // not change layout, so the cast item below repeats the same -36dp to keep its spacing
            // in line.
            Column(Modifier.offset(y = (-36).dp)) {
                overline?.let {
                    Text(
                        it,
                        color = TextDim,
                        fontSize = 12.sp,
                        letterSpacing = 1.5.sp,
                        modifier = Modifier.padding(start = sideEmbracing, bottom = 4.dp)
                    )
                }
                Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = sideEmbracing, top = 6.dp))
                metaLines.forEach { line ->
                    Text(line, color = TextDim, fontSize = 13.sp)
                }
                if (genres.isNotEmpty()) {
                    Text(
                        genres.joinToString("  ·  "),
                        color = TextDim,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                Row(
                    Modifier.padding(start = sideEmbracing, top = 14.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Poster is 2:3, so 160dp wide gives 240dp tall and 110dp gives 165dp.
                    Column((Modifier).padding(end = 12.dp))
                    { NetImage(poster, Modifier.padding(7 .dp).width(if (ui.wide) 160.dp else 110.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(16.dp)), defaultIcon="",isAnonymActor = posterIsStill)

}
                    actions()
                }                 // ▼ Beschreibung direkt unterm Poster
                description?.let { d ->
                    Text(d, color = TextDim, fontSize = 13.sp,
                        modifier = Modifier.padding(start = sideEmbracing, top = 10.dp, bottom = 6.dp))
                }
                // Shown only when both the hint text and its callback are given; tapping the text
                // calls onImprove.
                if (improveHint != null && onImprove != null) {
                    Text(
                        improveHint,
                        color = TextDim,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .padding(start = sideEmbracing, top = 6.dp)
                            .clickable { onImprove() }
                    )
}
                }
            

        }
        // Besetzung
        if (!cast.isNullOrEmpty()) {
            // The cast section is added only for a non-null, non-empty list; the check also lets
            // cast be used as non-null below.
            item {
                Column(Modifier.offset(y = (-36).dp)) {
                    Text("Besetzung", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = sideEmbracing, vertical = 6.dp))
                    NRow(contentPadding = PaddingValues(horizontal = sideEmbracing), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // At most the first 30 members are shown.
                        items(cast.take(30)) { c ->
                            CastItem(c, castSeriesId)
                        }
                    }
                }
            }
        }
        // Caller items go after the cast and before the bottom spacer.
        extra?.invoke(this)
        // Trailing 20dp so the last item does not sit at the screen edge.
        item { Box(Modifier.height(20.dp)) }
    }
}

@Composable
private fun CastItem(c: CastMember, seriesId: String?) {
    val nav = LocalNav.current
    val client = AppServices.current()
    Column(
        Modifier
            .width(96.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Surface)
            .focusableCard()
            .clickable {
                // Precedence: a jellyseerr source opens the actor page by TMDB id, with -1 passed
                // when the id is missing; otherwise a name search runs, within the series when
                // seriesId is known. A null client never takes the first branch.
                if (client?.hasSourceType("jellyseerr") == true) {
                    // Schauspieler-Suche ueber die TMDB-ID
                    nav.push(Dest.Actor(c.tmdbId ?: -1, ActorSearch(client, false), displayName = c.name))
                 } else if (seriesId != null) {
                    // Suche nach dem Namen innerhalb der Serie
                    nav.push(
                        Dest.Items(
                            title = c.name,
                            loader = JellyfinSeasonShowsLoader(client, seriesId),
                            searchHint = c.name,
                            serviceManaged = false,
                            screenType = "search",
                            query = c.name,
                        )
                    )
                } else {
                    nav.push(
                        Dest.Items(
                            title = c.name,
                            loader = JellyfinSeasonShowsLoader(client, seriesId = ""),
                            searchHint = c.name,
                            serviceManaged = false,
                            screenType = "search",
                            query = c.name,
                        )
                    )
                }
            }
            .padding(6.dp),
    ) {
        // 84dp photo plus 6dp padding on each side gives the 96dp card width; the 2:3 ratio makes
        // it 126dp tall.
        NetImage(c.photoUrl, Modifier.width(84.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)),
                 defaultIcon = "@",
                 isAnonymActor = true,
                 anonymActorShowcard = PhotoNotPresent)
        Text(c.name, fontSize = 11.sp, maxLines = 2, modifier = Modifier.padding(top = 3.dp))
        // A null or blank role adds no line.
        c.role?.takeIf { it.isNotBlank() }?.let { r ->
            Text(r, fontSize = 10.sp, color = TextDim, maxLines = 2)
        }
    }
}
