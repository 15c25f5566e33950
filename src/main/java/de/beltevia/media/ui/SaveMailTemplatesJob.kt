/*
 * Saves an edited mail catalog to the admin API and reports the outcome through Compose state. The
 * layout and templates go out in one PUT. The server's returned catalog then replaces both the
 * current and the saved state, and a text message is set for the user.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

internal class SaveMailTemplatesJob(
    private val app: AppState,
    private val c: MailCatalog,
    private val catalogState: MutableState<MailCatalog?>,
    private val savedState: MutableState<MailCatalog?>,
    private val messageState: MutableState<String?>,
) {
    /**
     * Whatever the try yields becomes messageState, either the confirmation text or the error
     * message.
     */
    suspend operator fun invoke() {
        messageState.value =
            try {
                val api = app.api
                // associate keeps the last entry for a key, so with two templates keyed "a", only
                // the second one is sent.
                val saved =
                    api.send(
                        HttpMethod.Put,
                        "/api/admin/mail/templates",
                        MailSavePutBody(
                            MailSave(
                                c.layout,
                                c.templates.associate { it.key to MailTplText(it.subject, it.text, it.button) },
                            ),
                        ),
                    )
                // A non-2xx status is turned into ApiException here, so the catch below reports it
                // the same way as any other API error.
                if (!saved.status.isSuccess()) throw ApiException(saved.status.value, api.errorText(saved))
                val fresh = saved.body<MailCatalog>()
                // Both states get the same fresh instance, so after a save the edited catalog and
                // the saved catalog are identical.
                catalogState.value = fresh
                    savedState.value = fresh
                    "Gespeichert – neue Mails verwenden die Vorlagen ab sofort."
            } catch (e: ApiException) {
                // Other exception types are not caught, so messageState stays unchanged. A null
                // message clears the shown text.
                e.message
            }
    }
}
