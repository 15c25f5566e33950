/*
 * Installs the release from url, passing its sha256 and streaming progress. It then sets progress
 * to 1 on success or null on error.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.installUpdate
import de.beltevia.media.api.AppRelease

internal suspend fun updateDialogInstall(
    url: String,
    rel: AppRelease,
    progress: MutableState<Float?>,
    error: MutableState<String?>,
) {
    error.value = installUpdate(url, rel.sha256) { p -> progress.value = p }
    progress.value = if (error.value == null) 1f else null
}
