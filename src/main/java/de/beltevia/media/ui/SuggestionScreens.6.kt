package de.beltevia.media.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.beltevia.media.AppState
import de.beltevia.media.api.Me
import de.beltevia.media.rememberFilePicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun displayNameEditorSave(app: AppState, onDone: (String) -> Unit, area: MutableState<String>, title: MutableState<String>) {
    displayNameEditorRun(app, onDone, area, title)
}

/**
 * The save runs in the given scope and is cancelled with it, so a save begun in a dialog's scope
 * stops when that dialog leaves composition.
 */
private fun displayNameEditorLaunch(scope: CoroutineScope, app: AppState, onDone: (String) -> Unit, area: MutableState<String>, title: MutableState<String>) {
    scope.launch {
        displayNameEditorSave(app, onDone, area, title)
    }
}

@Composable
private fun SuggestionDialog(meta: SuggestionMeta, suggestion: Suggestion?, onClose: () -> Unit, onSaved: () -> Unit) {
    val app = localApp.current
    val scope = rememberCoroutineScope()
    // Without keys, these initial values are taken once, so they stay put if another suggestion is
    // passed while the dialog remains composed.
    val area = remember { mutableStateOf(suggestion?.area ?: "") }
    val title = remember { mutableStateOf(suggestion?.title ?: "") }
    val description = remember { mutableStateOf(suggestion?.description ?: "") }
    // Holds bytes, name and type from the picker; null means no file chosen.
    val pickedFile = remember { mutableStateOf<Triple<ByteArray, String, String>?>(null) }
    val toggled = remember { mutableStateOf(false) }
    val menuExpanded = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only image MIME types are offered.
    val filePicker = rememberFilePicker("image/*", { bytes, name, type ->
        setPickedFile(pickedFile, Triple(bytes, name, type))
    })
    val me: Me? = app.me
    // True when there is no signed-in user or the display name is null or blank; both the confirm
    // button and the body branch on it.
    val blank = me?.displayName.isNullOrBlank()
    // The dialog stays open while a save is running.
    val onDismiss: () -> Unit = {
        if (!isSaving(saving)) {
            onClose()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            confirmContent(blank, scope, suggestion, app, onSaved, saving, area, title, description, error, pickedFile, toggled)
        },
        dismissButton = {
            val onCancel: () -> Unit = {
                if (!isSaving(saving)) {
                    // Same guard as onDismiss, so neither the back gesture, an outside tap nor
                    // Cancel closes the dialog mid-save.
                    onClose()
                }
            }
            TextButton(onClick = onCancel) {
                suggestionScreensSingletonLambda()
            }
        },
        title = {
            Text(if (suggestion != null) "Vorschlag bearbeiten" else "Neuer Vorschlag")
        },
        text = {
            textContent(blank, suggestion, menuExpanded, meta, area, title, description, filePicker, pickedFile, toggled, error)
        },
    )
}

fun areaValue(state: MutableState<String>): String = state.value

fun titleValue(state: MutableState<String>): String = state.value

fun descriptionValue(state: MutableState<String>): String = state.value

fun pickedFileValue(state: MutableState<Triple<ByteArray, String, String>?>): Triple<ByteArray, String, String>? = state.value

fun toggledValue(state: MutableState<Boolean>): Boolean = state.value

private fun setToggled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun menuExpandedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorValue(state: MutableState<String?>): String? = state.value
