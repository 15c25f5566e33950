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
            val pendingOne = remember(wish) { pendingActionOne(wish, decide) }
            TextButton(onClick = pendingOne, content = ComposableSingletonsRequestScreens.approveLabel)
            val pendingTwo = remember(wish) { pendingActionTwo(wish, decide) }
            TextButton(onClick = pendingTwo, content = ComposableSingletonsRequestScreens.declineLabel)
        }
        // A pending wish shows three buttons (two here plus this one), an approved wish shows two,
        // and any other status shows one.
        if (wish.status == "pending" || wish.status == "approved") {
            val approvedOne = remember(wish) { approvedActionOne(wish, decide) }
            TextButton(onClick = approvedOne, content = ComposableSingletonsRequestScreens.fulfillLabel)
        }
        // Every non-pending status, approved included, gets this button.
        if (wish.status != "pending") {
            val otherOne = remember(wish) { otherActionOne(wish, decide) }
            TextButton(onClick = otherOne, content = ComposableSingletonsRequestScreens.reopenLabel)
        }
}
