/*
 * Holds fixed German labels and list entries as composable lambdas, stored once in an object so
 * every caller reuses the same lambda instance. Values typed RowScope.() -> Unit fit Material 3
 * button content slots, LazyItemScope ones fit lazy list item blocks, and those without a receiver
 * fit plain label slots.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.beltevia.media.textMuted

// Shared, state-free composable lambdas used by the admin segment screens.
internal object ComposableSingletonsAdminSegmentsScreens {

    /**
     * The RowScope receiver lets this be passed straight as the content of a Button or TextButton.
     */
    internal val cancelLabel: @Composable
    RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    internal val clearQueueLabel: @Composable
    RowScope.() -> Unit = {
        Text("+ Warteschlange leeren")
    }

    /**
     * Takes no parameters, so the row it emits is identical wherever this item is placed.
     */
    internal val detectLibraryItem: @Composable
    LazyItemScope.() -> Unit = {
        DetectLibraryRow()
    }

    internal val searchSeriesLabel: @Composable
    () -> Unit = {
        Text("Serie suchen")
    }

    /**
     * The textMuted colour sets the empty message apart from real series entries.
     */
    internal val noSeriesFoundText: @Composable
    () -> Unit = {
        Text("Keine Serie gefunden.", color = textMuted)
    }

    /**
     * Wraps the empty-result message from noSeriesFoundText in Padded, so both share one text.
     */
    internal val noSeriesFoundItem: @Composable
    LazyItemScope.() -> Unit = {
        Padded(noSeriesFoundText)
    }

    internal val detectSeriesLabel: @Composable
    RowScope.() -> Unit = {
        Text("Ganze Serie erkennen")
    }

    internal val detectSeasonLabel: @Composable
    RowScope.() -> Unit = {
        Text("Staffel erkennen")
    }

    internal val discardLabel: @Composable
    RowScope.() -> Unit = {
        Text("Verwerfen")
    }

    internal val saveAllLabel: @Composable
    RowScope.() -> Unit = {
        Text("Alle speichern")
    }

    internal val introStartLabel: @Composable
    () -> Unit = {
        Text("Intro von")
    }

    internal val introEndLabel: @Composable
    () -> Unit = {
        Text("Intro bis")
    }

    /**
     * maxLines = 1 keeps this and the recap and preview labels below on one line, so longer text
     * is clipped instead of wrapping.
     */
    internal val creditsStartLabel: @Composable
    () -> Unit = {
        Text("Abspann ab", maxLines = 1)
    }

    internal val recapStartLabel: @Composable
    () -> Unit = {
        Text("R\u00fcckblick von", maxLines = 1)
    }

    internal val recapEndLabel: @Composable
    () -> Unit = {
        Text("R\u00fcckblick bis", maxLines = 1)
    }

    internal val previewStartLabel: @Composable
    () -> Unit = {
        Text("Vorschau von", maxLines = 1)
    }

    internal val previewEndLabel: @Composable
    () -> Unit = {
        Text("Vorschau bis", maxLines = 1)
    }

    internal val saveLabel: @Composable
    RowScope.() -> Unit = {
        Text("Speichern")
    }

    /**
     * Same text as discardLabel but a separate value, so editing one label leaves the other
     * unchanged.
     */
    internal val rowDiscardLabel: @Composable
    RowScope.() -> Unit = {
        Text("Verwerfen")
    }

    /**
     * Carries only text; which entries get detected depends on the onClick of the button that
     * shows it.
     */
    internal val detectUncheckedLabel: @Composable
    RowScope.() -> Unit = {
        Text("Ungepr\u00fcfte erkennen")
    }

    internal val redetectAllLabel: @Composable
    RowScope.() -> Unit = {
        Text("Alle neu erkennen")
    }
}
