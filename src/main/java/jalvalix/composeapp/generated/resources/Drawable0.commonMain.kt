/*
 * Declares the splash_logo drawable as a lazily built resource with one PNG variant under the
 * generated resources folder. It also adds that drawable by name to a map the caller supplies.
 */
@file:OptIn(InternalResourceApi::class)

package jalvalix.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/jalvalix.composeapp.generated.resources/"

internal val Res.drawable.splash_logo: DrawableResource by lazy {
  DrawableResource("drawable:splash_logo", setOf(
    ResourceItem(setOf(), "${MD}drawable/splash_logo.png", -1, -1),
  ))
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key is the bare name, not the "drawable:" id stored in the resource.
  map.put("splash_logo", Res.drawable.splash_logo)
}
