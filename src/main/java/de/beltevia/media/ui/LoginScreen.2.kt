package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readStep(state: MutableState<Step>): Step = state.value

internal fun readEmail(state: MutableState<String>): String = state.value

private fun readPassword(state: MutableState<String>): String = state.value

private fun readCode(state: MutableState<String>): String = state.value

private fun readNewPassword(state: MutableState<String>): String = state.value

private fun readConfirmPassword(state: MutableState<String>): String = state.value

private fun readSetupKey(state: MutableState<String>): String = state.value

private fun readShowPassword(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowPassword(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun readError(state: MutableState<String?>): String? = state.value

private fun readMessage(state: MutableState<String>): String = state.value

private fun readResponse(state: MutableState<LoginResponse?>): LoginResponse? = state.value

private fun readChangeToken(state: MutableState<String?>): String? = state.value

/** Führt einen Login-Schritt aus und mappt ApiException auf Fehlertext. */
private fun runLogin(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // Busy is set and the old error cleared before the coroutine starts, so the screen changes at
    // once rather than when the request runs.
    setBusy(busy, true)
    setError(error, null)
    scope.launch {
        try {
            block()
        } catch (e: ApiException) {
            // Server errors are shown with their own message. Any other exception gets a generic
            // prefix.
            setError(error, e.message)
        } catch (e: Exception) {
            setError(error, "Unerwarteter Fehler: ${e.message}")
        } finally {
            // Busy is reset on success and on every caught failure.
            setBusy(busy, false)
        }
    }
}

/** Bringt die Server-Antwort in den passenden UI-Zustand. */
private fun handleResponse(
    state: AppState,
    onSuccess: () -> Unit,
    email: MutableState<String>,
    step: MutableState<Step>,
    code: MutableState<String>,
    response: MutableState<LoginResponse?>,
    changeToken: MutableState<String?>,
    error: MutableState<String?>,
    result: LoginResponse,
) {
    when (result.status) {
        "ok" -> {
            // An "ok" status needs both tokens. If either is null, `!!` throws here, before the
            // email is saved or onSuccess runs.
            state.api.startSession(result.accessToken!!, result.refreshToken!!)
            // Zuletzt verwendete E-Mail speichern.
            state.store.set("last_email", readEmail(email).trim())
            onSuccess()
        }
        "totp_required" -> {
            setStep(step, Step.CODE)
            // The code field is cleared so a previously typed code is not reused.
            setCode(code, "")
        }
        "totp_setup" -> {
            // Only the setup path keeps the whole result.
            setResponse(response, result)
            setStep(step, Step.SETUP)
            setCode(code, "")
        }
        "password_change_required" -> {
            setChangeToken(changeToken, result.changeToken)
            setStep(step, Step.NEW_PASSWORD)
        }
        // Unbekannter Status: Fehler anzeigen.
        else -> setError(error, "Unbekannte Antwort des Servers (${result.status}).")
    }
}
