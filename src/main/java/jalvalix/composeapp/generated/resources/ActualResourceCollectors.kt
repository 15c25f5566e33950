/*
 * Exposes on Res one lookup map per resource kind, keyed by resource name. Each map is built on
 * first read by its Lazy delegate, which is synchronized by default, so it is filled once. Only
 * the drawable map gets entries, from the collector function.
 */
package jalvalix.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The opt-in is needed because the collector called below is marked InternalResourceApi.
 */
@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate: Lazy<Map<String, DrawableResource>> = lazy {
    mutableMapOf<String, DrawableResource>().apply {
        // Fills the new map in place before it becomes the lazy value.
        _collectCommonMainDrawable0Resources(this)
    }
}

/**
 * Each read returns the same cached map, and the first read starts the collection.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate.value

/**
 * Stays empty because nothing adds string entries here; the string array, plural and font maps
 * below are empty the same way.
 */
private val allStringResourcesDelegate: Lazy<Map<String, StringResource>> = lazy {
    mutableMapOf<String, StringResource>()
}

internal val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate.value

private val allStringArrayResourcesDelegate: Lazy<Map<String, StringArrayResource>> = lazy {
    mutableMapOf<String, StringArrayResource>()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate.value

private val allPluralStringResourcesDelegate: Lazy<Map<String, PluralStringResource>> = lazy {
    mutableMapOf<String, PluralStringResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate.value

private val allFontResourcesDelegate: Lazy<Map<String, FontResource>> = lazy {
    mutableMapOf<String, FontResource>()
}

internal val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate.value
