package de.beltevia.media.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.beltevia.media.api.Wish

@Composable
internal fun FlowRowScope.AllRequestsWishButtons(
    wish: Wish,
    decide: MutableState<Pair<Wish, String>?>,
) {
        // Only pending wishes get the two decision buttons
        if (wish.status == "pending") {
            // The click handler is rebuilt only when a different wish instance arrives or the slot
            // is still empty; otherwise the stored lambda is reused.
            val onApprove = remember(wish) { approveAction(wish, decide) }
            TextButton(onClick = onApprove, content = ComposableSingletonsRequestScreens.approveLabel)
            val onDecline = remember(wish) { declineAction(wish, decide) }
            TextButton(onClick = onDecline, content = ComposableSingletonsRequestScreens.declineLabel)
        }
        // A pending wish shows three buttons (two here plus this one), an approved wish shows two,
        // and any other status shows one.
        if (wish.status == "pending" || wish.status == "approved") {
            val onFulfill = remember(wish) { fulfillAction(wish, decide) }
            TextButton(onClick = onFulfill, content = ComposableSingletonsRequestScreens.fulfillLabel)
        }
        // Every non-pending status, approved included, gets this button.
        if (wish.status != "pending") {
            val onReopen = remember(wish) { reopenAction(wish, decide) }
            TextButton(onClick = onReopen, content = ComposableSingletonsRequestScreens.reopenLabel)
        }
}
