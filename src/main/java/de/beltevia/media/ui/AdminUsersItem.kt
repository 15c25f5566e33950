/*
 * Renders one row of an admin user list as a bold title, a muted summary line and a divider.
 * Tapping the row stores that user in editDelegate, so code observing that state can react to the
 * selection.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.api.AdminUser
import de.beltevia.media.textMuted

import kotlin.collections.listOfNotNull

@Composable
internal fun AdminUsersItem(
    items: List<AdminUser>,
    editDelegate: MutableState<AdminUser?>,
    scope: LazyItemScope,
    i: Int,
) {
    // The index must lie within items, since list indexing throws otherwise.
    val item = items[i]
    Column(
        Modifier.fillMaxWidth().clickable { editDelegate.value = item }
            .padding(horizontal = localLayout.current.sidePadding, vertical = 10.dp),
    ) {
        // A null or blank display name falls back to the email alone. Otherwise both are joined,
        // so "Ops" with "ops@host" gives "Ops · ops@host".
        val name = item.displayName?.takeIf { it.isNotBlank() }
            ?.let { "$it · ${item.email}" } ?: item.email
        Text(name, fontWeight = FontWeight.SemiBold)
        // listOfNotNull drops the blocked tag for active users and the deadline part when none is
        // set. An empty libraryIds list is shown as access to all libraries. The deadline text is
        // cut to its first ten characters.
        Text(
            listOfNotNull(
                if (item.isAdmin) "Admin" else "Nutzer",
                if (!item.isActive) "gesperrt" else null,
                if (item.totpConfigured) "2FA eingerichtet" else "2FA offen",
                if (item.libraryIds.isEmpty()) "alle Bibliotheken" else "${item.libraryIds.size} Bibliotheken",
                item.passwordChangeDeadline?.let { "Passwort bis ${it.take(10)}" },
            ).joinToString(" · "),
            color = textMuted, style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(Modifier.padding(top = 8.dp))
    }
}
