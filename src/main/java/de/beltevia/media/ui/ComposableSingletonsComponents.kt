/*
 * Holds reusable Compose content lambdas for button labels and a title text, each kept as a val in
 * a singleton object. The RowScope receivers let callers pass the labels straight into button
 * content slots.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.beltevia.media.supportsSelfUpdate

/**
 * Each lambda is created once here, so callers reuse the same instance across recompositions.
 * (Not named `ComposableSingletons$ComponentsKt`: the Compose compiler generates that class for Components.kt.)
 */
object ComposableSingletonsComponents {
    /**
     * Lays out a 20 dp white back arrow, a 6 dp gap and white text in one row; the icon sets no
     * content description, leaving the text as the label.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )

        Spacer(Modifier.width(6.dp))

        Text("Zurück", color = Color.White)
    }

    /**
     * supportsSelfUpdate is read whenever this lambda composes: true shows "Jetzt aktualisieren",
     * false shows "Herunterladen".
     */
    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text(if (supportsSelfUpdate) "Jetzt aktualisieren" else "Herunterladen")
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Später")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Erneut versuchen")
    }

    internal val updateAvailableTitle: @Composable () -> Unit = {
        Text("Update verfügbar")
    }
}
