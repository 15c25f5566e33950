/*
 * Builds the request block for posting a favorite: the request is marked as JSON, then the body
 * and its type info are chosen by what body holds. Null becomes NullBody typed as nullable
 * FavoriteCreate, ready OutgoingContent goes out as is, and anything else is typed as
 * FavoriteCreate for the serializer.
 */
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
 * Sends body as JSON, typed as FavoriteCreate for the serializer.
 * Setting body and bodyType directly is internal Ktor API.
 */
@OptIn(InternalAPI::class)
internal class FavoritePostBlock(
  private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
  public override fun invoke(builder: HttpRequestBuilder) {
    builder.contentType(ContentType.Application.Json)
    if (body == null) {
      builder.body = NullBody
      var kType: KType?
      try {
        kType = typeOf<FavoriteCreate?>()
      }
      catch(_: Throwable) {
        kType = null
      }
      builder.bodyType = TypeInfo(FavoriteCreate::class, kType)
    }
    else {
      // OutgoingContent is already encoded, so it gets no type info.
      if (body is OutgoingContent) {
        builder.body = body
        builder.bodyType = null
      }
      else {
        builder.body = body
        var kType: KType?
        try {
          kType = typeOf<FavoriteCreate>()
        }
        catch(_: Throwable) {
          kType = null
        }
        builder.bodyType = TypeInfo(FavoriteCreate::class, kType)
      }
    }
  }
}
