/*
 * Labels the branding button "Hochladen" when url is null and "Ersetzen" when url is set.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.AdminBrandingButtonLabel(
    url: String?,
) {
    Text(
        if (url == null) "Hochladen" else "Ersetzen",
    )
}
