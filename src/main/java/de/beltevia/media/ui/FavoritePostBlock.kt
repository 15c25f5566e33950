package de.beltevia.media.ui

import de.beltevia.media.api.FavoriteCreate

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Sends `$body` as JSON, typed as FavoriteCreate for the serializer.
 * Setting body and bodyType directly is internal Ktor API.
 */
@OptIn(InternalAPI::class)
internal class FavoritePostBlock(
  private val `$body`: Any?,
) : (HttpRequestBuilder) -> Unit {
  public override fun invoke(p1: HttpRequestBuilder) {
    p1.contentType(ContentType.Application.Json)
    val body: Any? = `$body`
    // A null body becomes NullBody but keeps the FavoriteCreate type info.
    if (body == null) {
      p1.body = NullBody
      var kType_generatedAtSerializationTime_extractedFrom_kType: KType?
      try {
        // If typeOf throws, the KType stays null and TypeInfo relies on the class alone.
        kType_generatedAtSerializationTime_extractedFrom_kType = typeOf<FavoriteCreate?>()
      }
      catch(_: Throwable) {
        kType_generatedAtSerializationTime_extractedFrom_kType = null
      }
      p1.bodyType = TypeInfo(FavoriteCreate::class, kType_generatedAtSerializationTime_extractedFrom_kType)
    }
    else {
      // Prebuilt OutgoingContent is sent as is, so bodyType is cleared.
      if (body is OutgoingContent) {
        p1.body = body
        p1.bodyType = null
      }
      else {
        p1.body = body
        var kType_generatedAtSerializationTime_extractedFrom_kType: KType?
        try {
          kType_generatedAtSerializationTime_extractedFrom_kType = typeOf<FavoriteCreate>()
        }
        catch(_: Throwable) {
          kType_generatedAtSerializationTime_extractedFrom_kType = null
        }
        p1.bodyType = TypeInfo(FavoriteCreate::class, kType_generatedAtSerializationTime_extractedFrom_kType)
      }
    }
  }
}
