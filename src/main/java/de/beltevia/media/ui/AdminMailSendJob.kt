/*
 * Sends a system mail built from the Compose state of the mail page to the admin mail endpoint and
 * writes the outcome into the result state. When the all flag is set, no recipient list is sent;
 * otherwise a copy of the chosen user list is sent. A non-success status and every other Exception
 * end up as the message in the result state. The busy flag is reset after the try/catch.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.SystemMail
import de.beltevia.media.api.SystemMailResult

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.typeInfo

/**
 * Sendet die System-Mail der Mail-Seite an alle oder an die gewaehlten Nutzer
 * und schreibt danach Ergebnistext und Busy-Flag zurueck.
 */
internal class AdminMailSendJob(
    private val app: AppState,
    private val chosen: SnapshotStateList<String>,
    private val all: MutableState<Boolean>,
    private val subject: MutableState<String>,
    private val text: MutableState<String>,
    private val result: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val api = app.api
            // A null recipient list stands for all users. toList() copies the chosen list, so
            // later edits do not change this request. Only the subject is trimmed.
            val mail = SystemMail(if (all.value) null else chosen.toList(), subject.value.trim(), text.value)
            val response = api.send(HttpMethod.Post, "/api/admin/mail/send") {
                contentType(ContentType.Application.Json)
                setBody(mail)
            }
            // A failed status becomes an ApiException carrying the server's error text, so the
            // catch below shows that text.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            val r = response.call.bodyNullable(typeInfo<SystemMailResult>()) as SystemMailResult
            // For example, sent 5 with two failed entries gives "Gesendet an 5 Nutzer, 2
            // fehlgeschlagen.".
            result.value = "Gesendet an " + r.sent + " Nutzer" +
                (if (r.failed.isNotEmpty()) ", " + r.failed.size + " fehlgeschlagen" else "") + "."
        } catch (e: Exception) {
            // An exception without a message leaves the result text empty.
            result.value = e.message.orEmpty()
        }
        // Cleared both after success and after any failure.
        busy.value = false
    }
}
