/*
 * Draws one clickable row for a user in a lazily built admin list: the email on top, then the
 * movie and series limits, the quota text and the total below. A click passes the user and the
 * shared editUser state to EditUserClick.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.WishUser
import de.beltevia.media.textMuted

@Composable
fun AdminRequestLimitsItem(scope: LazyItemScope, index: Int, items: List<WishUser>, editUser: MutableState<WishUser?>) {
    // The index must lie within items, or this throws.
    val user = items[index]
    // Renders a limit; no limit is shown as unlimited.
    val lim = { limit: Int? -> limit?.toString() ?: "∞" }
    Column(Modifier.fillMaxWidth().clickable(onClick = EditUserClick(user, editUser)).padding(horizontal = LocalLayout.current.sidePadding, vertical = 8.dp)) {
        Text(user.email, fontWeight = FontWeight.SemiBold)
        // For example, movieLimit 3 and seriesLimit null show as "Filme 3 · Serien ∞".
        Text("Filme ${lim(user.movieLimit)} · Serien ${lim(user.seriesLimit)} · ${quotaText(user.quota)} · ${user.total} insgesamt", color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
}
