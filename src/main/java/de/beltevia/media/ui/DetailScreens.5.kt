package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Video
import de.beltevia.media.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readIndex(state: MutableState<Int>): Int = state.value
/**
 * Writing value notifies Compose, so composables reading this state recompose.
 */
private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

/**
 * Returns at once; the action runs in the given scope and stops if that scope is cancelled.
 */
private fun videoActionOne(scope: CoroutineScope, appState: AppState, video: Video) {
    scope.launch { runActionOne(appState, video) }
}

/**
 * The pending state is passed to the action itself; this wrapper neither sets nor clears it.
 */
private fun videoActionTwo(scope: CoroutineScope, appState: AppState, video: Video, pending: MutableState<Boolean>) {
    scope.launch { runActionTwo(appState, video, pending) }
}

private fun videoActionThree(scope: CoroutineScope, appState: AppState, video: Video, pending: MutableState<Boolean>) {
    scope.launch { runActionThree(appState, video, pending) }
}

/**
 * Sections appear in call order: studios, similar row, then file info.
 */
private fun LazyListScope.buildDetailSections(video: Video, hideSimilar: Boolean, appState: AppState) {
    // Studio names; tapping one opens the studio's list
    if (video.studios.isNotEmpty()) {
        // Header and names share one lazy item, so they scroll as one block and the header never
        // shows without names.
        item {
            Column(
                modifier = Modifier.padding(horizontal = LocalLayout.current.sidePadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Studios", fontWeight = FontWeight.Bold)
                video.studios.forEach { s ->
                    Text(
                        s,
                        color = textMuted,
                        modifier = Modifier
                            .clickable { appState.nav.push(Screen.People("studio", s)) }
                            .padding(vertical = 6.dp)
                    )
                }
            }
        }
    }

    // When hideSimilar is true the similar row is left out, so file info follows the studios
    // section directly.
    if (!hideSimilar) item { SimilarRow("movie", video.id) }
    item { FileInfoSection(video.id) }
}
