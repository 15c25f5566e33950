package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/** Recovery-Codes-Dialog: „Fertig“. */
private val recoveryCodesDone: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Fertig") }

/** „Aktueller Code aus der Authenticator-App“ */
private val recoveryCodesCurrentCode: @androidx.compose.runtime.Composable () -> Unit = { Text("Aktueller Code aus der Authenticator-App") }

/** Recovery-Codes-Dialog: „Bestätigen“. */
private val recoveryCodesConfirm: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Bestätigen") }

/** Recovery-Codes-Dialog: „Abbrechen“. */
private val recoveryCodesCancel: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Abbrechen") }
