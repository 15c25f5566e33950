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
    /**
     * This has the same text as the last lambda but is a separate instance, so editing one label
     * leaves the other unchanged.
     */
    internal val `lambda$196188644`: @Composable RowScope.() -> Unit = {
        Text("\u270E Bearbeiten")
    }

    internal val `lambda$654639787`: @Composable RowScope.() -> Unit = {
        Text("Von vorn")
    }

    internal val `lambda$850972304`: @Composable RowScope.() -> Unit = {
        Text("+ Zur Liste")
    }

    internal val `lambda$1464858723`: @Composable RowScope.() -> Unit = {
        Text("Nächste Folge ›")
    }

    /**
     * The LazyItemScope receiver means this serves only as lazy-list item content.
     */
    internal val `lambda$-1316863986`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val `lambda$-1561438494`: @Composable RowScope.() -> Unit = {
        Text("Zur Serie")
    }

    /**
     * Unlike the other labels here, which keep the default text style, this one uses bodySmall.
     */
    internal val `lambda$-1827752730`: @Composable RowScope.() -> Unit = {
        Text("Verbesserung anfragen", style = MaterialTheme.typography.bodySmall)
    }

    internal val `lambda$-1907389740`: @Composable RowScope.() -> Unit = {
        Text("\u270E Bearbeiten")
    }
}
