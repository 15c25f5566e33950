package de.beltevia.media.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import de.beltevia.media.api.Wish

internal class AllRequestsWishButtons(
    private val wish: Wish,
    private val decide: MutableState<Pair<Wish, String>?>,
) : (FlowRowScope, Composer, Int) -> Unit {
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:RequestScreens.kt#8oxvxh")
        // Reruns the body unless the changed bits report nothing new, otherwise skips to the group
        // end and keeps the previous buttons.
        if (!composer.shouldExecute((changed and 0x11) != 0x10, changed and 0x1)) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) {
            traceEventStart(87688446, changed, -1, "de.beltevia.media.ui.AllRequestsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RequestScreens.kt:846)")
        }
        // Only pending wishes get the two decision buttons
        if (wish.status == "pending") {
            // Each status branch opens its own replace group, so switching status swaps the
            // buttons instead of reusing stale slots.
            composer.startReplaceGroup(986446431)
            sourceInformation(composer, "847@52020L27,847@52009L60,848@52117L27,848@52106L60")
            sourceInformationMarkerStart(composer, -1630745767, "CC(remember):RequestScreens.kt#9igjgp")
            // The click handler is rebuilt only when a different wish instance arrives or the slot
            // is still empty; otherwise the stored lambda is reused.
            val pendingOneChanged = composer.changedInstance(wish)
            // Remembered values are read in call order, so reordering these blocks would hand a
            // button another block's handler.
            var pendingOne = composer.rememberedValue()
            if (pendingOneChanged || pendingOne === Composer.Empty) {
                pendingOne = pendingActionOne(wish, decide)
                composer.updateRememberedValue(pendingOne)
            }
            sourceInformationMarkerEnd(composer)
            TextButton(onClick = pendingOne as () -> Unit, content = `ComposableSingletons$RequestScreensKt`.`lambda$_1605491114`)
            sourceInformationMarkerStart(composer, -1630742663, "CC(remember):RequestScreens.kt#9igjgp")
            val pendingTwoChanged = composer.changedInstance(wish)
            var pendingTwo = composer.rememberedValue()
            if (pendingTwoChanged || pendingTwo === Composer.Empty) {
                pendingTwo = pendingActionTwo(wish, decide)
                composer.updateRememberedValue(pendingTwo)
            }
            sourceInformationMarkerEnd(composer)
            TextButton(onClick = pendingTwo as () -> Unit, content = `ComposableSingletons$RequestScreensKt`.`lambda$416531597`)
        } else { composer.startReplaceGroup(934883108) }
        composer.endReplaceGroup()
        // A pending wish shows three buttons (two here plus this one), an approved wish shows two,
        // and any other status shows one.
        if (wish.status == "pending" || wish.status == "approved") {
            composer.startReplaceGroup(-1630737221)
            sourceInformation(composer, "850@52297L29,850@52286L61")
            sourceInformationMarkerStart(composer, -1630736901, "CC(remember):RequestScreens.kt#9igjgp")
            val approvedOneChanged = composer.changedInstance(wish)
            var approvedOne = composer.rememberedValue()
            if (approvedOneChanged || approvedOne === Composer.Empty) {
                approvedOne = approvedActionOne(wish, decide)
                composer.updateRememberedValue(approvedOne)
            }
            sourceInformationMarkerEnd(composer)
            TextButton(onClick = approvedOne as () -> Unit, content = `ComposableSingletons$RequestScreensKt`.`lambda$_482299251`)
        } else { composer.startReplaceGroup(934883108) }
        composer.endReplaceGroup()
        // Every non-pending status, approved included, gets this button.
        if (wish.status != "pending") {
            composer.startReplaceGroup(-1630733346)
            sourceInformation(composer, "851@52418L26,851@52407L64")
            sourceInformationMarkerStart(composer, -1630733032, "CC(remember):RequestScreens.kt#9igjgp")
            val otherOneChanged = composer.changedInstance(wish)
            var otherOne = composer.rememberedValue()
            if (otherOneChanged || otherOne === Composer.Empty) {
                otherOne = otherActionOne(wish, decide)
                composer.updateRememberedValue(otherOne)
            }
            sourceInformationMarkerEnd(composer)
            TextButton(onClick = otherOne as () -> Unit, content = `ComposableSingletons$RequestScreensKt`.`lambda$_649251378`)
        } else { composer.startReplaceGroup(934883108) }
        composer.endReplaceGroup()
        if (isTraceInProgress()) { traceEventEnd() }
    }
}
