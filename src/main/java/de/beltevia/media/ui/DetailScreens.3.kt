package de.beltevia.media.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.beltevia.media.accent

@Composable
private fun PlayButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick) {
        // A null content description leaves this icon as decoration; the label text carries the
        // meaning.
        Icon(Icons.Filled.PlayArrow, null)
        Spacer(Modifier.width(6.dp)); Text(label)
    }
}

// "Gesehen" als umrandeter Knopf, bei gesehen mit Haken.
@Composable
private fun WatchedButton(watched: Boolean, onClick: () -> Unit) {
    NOutlinedButton(onClick = onClick) {
        // The check mark and its 6 dp gap appear only when watched, so the unwatched label starts
        // without a leading gap.
        if (watched) {
            Icon(Icons.Filled.Check, null, tint = accent)
            Spacer(Modifier.width(6.dp))
        }
        Text(if (watched) "Gesehen" else "Als gesehen markieren")
    }
}

@Composable
private fun FavoriteButton(active: Boolean, onClick: () -> Unit) {
    NOutlinedButton(onClick = onClick) {
        // The heart always shows; only its fill and tint change, accent when active, otherwise
        // white.
        Icon(
            if (active) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null,
            tint = if (active) accent else Color.White
        )
        Spacer(Modifier.width(6.dp)); Text(if (active) "Favorit" else "Favorisieren")
    }
}
