/*
 * Keeps fixed action labels and one list spacer as object fields, so callers hand the same
 * instances to RowScope button slots and lazy list items.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDetailScreens {
    internal val editLabel: @Composable RowScope.() -> Unit = {
        Text("\u270E Bearbeiten")
    }

    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text("Von vorn")
    }

    internal val addToListLabel: @Composable RowScope.() -> Unit = {
        Text("+ Zur Liste")
    }

    internal val nextEpisodeLabel: @Composable RowScope.() -> Unit = {
        Text("Nächste Folge ›")
    }

    /**
     * The LazyItemScope receiver lets this be passed as item content in a lazy list, where it adds
     * 24 dp of empty height.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val toSeriesLabel: @Composable RowScope.() -> Unit = {
        Text("Zur Serie")
    }

    /**
     * Sets the theme's bodySmall style, while the other labels here pass no style.
     */
    internal val requestImprovementLabel: @Composable RowScope.() -> Unit = {
        Text("Verbesserung anfragen", style = MaterialTheme.typography.bodySmall)
    }

    /**
     * Shows the same text as editLabel but is a separate instance.
     */
    internal val lastEditLabel: @Composable RowScope.() -> Unit = {
        Text("\u270E Bearbeiten")
    }
}
