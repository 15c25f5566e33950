package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.beltevia.media.textMuted

// Shared, state-free composable lambdas used by the admin segment screens.
// The object itself must not be named `ComposableSingletons$AdminSegmentsScreensKt`: the Compose compiler
// generates that class for AdminSegmentsScreens.kt. The alias keeps the name usable in source.
internal typealias `ComposableSingletons$AdminSegmentsScreensKt` = ComposableSingletonsAdminSegmentsScreens

internal object ComposableSingletonsAdminSegmentsScreens {

    /**
     * RowScope receiver matches the content slot of Row-based buttons. The label is fixed text, so
     * this one shared instance serves every call and stays equal across recompositions.
     */
    internal val `lambda$-2052009186`: @Composable
    RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    internal val `lambda$-2029916423`: @Composable
    RowScope.() -> Unit = {
        Text("+ Warteschlange leeren")
    }

    internal val `lambda$-782370034`: @Composable
    /**
     * LazyItemScope receiver lets this be passed straight as the content of a lazy list item.
     */
    LazyItemScope.() -> Unit = {
        DetectLibraryRow()
    }

    internal val `lambda$1822425829`: @Composable
    () -> Unit = {
        Text("Serie suchen")
    }

    internal val `lambda$-2101835661`: @Composable
    () -> Unit = {
        Text("Keine Serie gefunden.", color = textMuted)
    }

    /**
     * Wraps the empty-result message from lambda$-2101835661 in Padded, so both share one text.
     */
    internal val `lambda$1648306902`: @Composable
    LazyItemScope.() -> Unit = {
        Padded(`lambda$-2101835661`)
    }

    internal val `lambda$-1016674122`: @Composable
    RowScope.() -> Unit = {
        Text("Ganze Serie erkennen")
    }

    internal val `lambda$-892243681`: @Composable
    RowScope.() -> Unit = {
        Text("Staffel erkennen")
    }

    internal val `lambda$2127290198`: @Composable
    RowScope.() -> Unit = {
        Text("Verwerfen")
    }

    internal val `lambda$172663858`: @Composable
    RowScope.() -> Unit = {
        Text("Alle speichern")
    }

    internal val `lambda$-1756844478`: @Composable
    () -> Unit = {
        Text("Intro von")
    }

    internal val `lambda$1289622649`: @Composable
    () -> Unit = {
        Text("Intro bis")
    }

    /**
     * maxLines = 1 keeps these longer segment labels from wrapping, while the two intro labels
     * above have no line limit.
     */
    internal val `lambda$-515880646`: @Composable
    () -> Unit = {
        Text("Abspann ab", maxLines = 1)
    }

    internal val `lambda$1973583355`: @Composable
    () -> Unit = {
        Text("R\u00fcckblick von", maxLines = 1)
    }

    internal val `lambda$168080060`: @Composable
    () -> Unit = {
        Text("R\u00fcckblick bis", maxLines = 1)
    }

    internal val `lambda$-1637423235`: @Composable
    () -> Unit = {
        Text("Vorschau von", maxLines = 1)
    }

    internal val `lambda$852040766`: @Composable
    () -> Unit = {
        Text("Vorschau bis", maxLines = 1)
    }

    internal val `lambda$2079549426`: @Composable
    RowScope.() -> Unit = {
        Text("Speichern")
    }

    /**
     * Same text as lambda$2127290198 but a separate value, so editing one label leaves the other
     * unchanged.
     */
    internal val `lambda$-2040914354`: @Composable
    RowScope.() -> Unit = {
        Text("Verwerfen")
    }

    internal val `lambda$-81218539`: @Composable
    RowScope.() -> Unit = {
        Text("Ungepr\u00fcfte erkennen")
    }

    internal val `lambda$747286841`: @Composable
    RowScope.() -> Unit = {
        Text("Alle neu erkennen")
    }
}
