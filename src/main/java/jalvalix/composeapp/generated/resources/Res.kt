/*
 * Reads generated resource files by path: readBytes loads bytes off the main thread and getUri
 * resolves a URI. The empty nested objects serve as receivers for resource declarations such as
 * Res.drawable.splash_logo.
 */
@file:OptIn(InternalResourceApi::class)

package jalvalix.composeapp.generated.resources

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  /**
   * A null class loader or a missing stream falls through to readResourceBytes, and use closes the
   * stream once it is read.
   */
  public suspend fun readBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
    // Plain Android build: the file sits on the class path (src/main/resources); packaged assets are the fallback.
    Res::class.java.classLoader?.getResourceAsStream("composeResources/jalvalix.composeapp.generated.resources/" + path)
      ?.use { it.readBytes() }
      ?: readResourceBytes("composeResources/jalvalix.composeapp.generated.resources/" + path)
  }

  public fun getUri(path: String): String =
    getResourceUri("composeResources/jalvalix.composeapp.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object font

  public object plurals
}
