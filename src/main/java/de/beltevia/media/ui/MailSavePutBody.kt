/*
 * Builds the PUT payload for saved mail templates as a MailSave JSON body on a Ktor request
 * builder. Null, prebuilt OutgoingContent and ordinary objects each set the body and bodyType
 * differently.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

@OptIn(InternalAPI::class)
class MailSavePutBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            // The nullable MailSave type keeps NullBody consistent with a body that may be absent.
            send.bodyType = TypeInfo(MailSave::class, try { typeOf<MailSave?>() } catch (e: Throwable) { null })
            return
        }
        if (body is OutgoingContent) {
            send.body = body
            // With bodyType null, the content goes out as given, with no serializer step.
            send.bodyType = null
        } else {
            send.body = body
            send.bodyType = TypeInfo(MailSave::class, try { typeOf<MailSave>() } catch (e: Throwable) { null })
        }
    }
}
