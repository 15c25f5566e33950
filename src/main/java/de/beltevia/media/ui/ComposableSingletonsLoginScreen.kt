package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.beltevia.media.textMuted

/**
 * Holds stateless composable lambdas as single shared instances, so each call site passes the same
 * object on every recomposition instead of allocating a new lambda.
 */
internal object `ComposableSingletons$LoginScreenKt` {
    /**
     * The RowScope receiver matches row-based slots such as Material button content; these lambdas
     * cannot be passed where a plain composable is expected.
     */
    internal val `lambda$-381379804`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Weiter",
        )
    }

    internal val `lambda$-1194407589`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Anmelden",
        )
    }

    /**
     * textMuted sets secondary actions apart; texts without a color take the slot's content color.
     */
    internal val `lambda$-1586925833`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Passwort vergessen?",
            color = textMuted,
        )
    }

    internal val `lambda$1583967196`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Code aus der Authenticator-App",
        )
    }

    internal val `lambda$-1528767365`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Wiederherstellungscode verwenden",
        )
    }

    internal val `lambda$-74173801`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Zurück",
            color = textMuted,
        )
    }

    internal val `lambda$970989887`: @Composable RowScope.() -> Unit = {
        Text(
            text = "In Authenticator-App öffnen",
        )
    }

    internal val `lambda$-1882884337`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Schlüssel kopieren",
        )
    }

    internal val `lambda$1014716892`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Einrichten",
        )
    }

    internal val `lambda$-1071125923`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Speichern",
        )
    }

    /**
     * No receiver: these fit parameterless slots, such as a text field label.
     */
    internal val `lambda$-1422118854`: @Composable () -> Unit = {
        Text(
            text = "E-Mail-Adresse",
        )
    }

    internal val `lambda$561766056`: @Composable () -> Unit = {
        Text(
            text = "Server-Adresse",
        )
    }

    internal val `lambda$2029957046`: @Composable () -> Unit = {
        Text(
            text = "Wiederherstellungscode",
        )
    }

    internal val `lambda$1246021723`: @Composable () -> Unit = {
        Text(
            text = "Code",
        )
    }
}
