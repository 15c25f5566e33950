/*
 * Shows a key's IMAGE_LABEL name, or the key itself when unmapped, followed by its candidate
 * count.
 */
package de.beltevia.media.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.beltevia.media.api.ImageCandidate

internal class ImageCountLabel(
    private val k: String,
    private val d: Map<String, List<ImageCandidate>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A key absent from the map shows a count of 0.
        Text("${IMAGE_LABEL[k] ?: k} (${d[k]?.size ?: 0})")
    }
}
