/*
 * A content-type function that gives every item the same null type.
 */
package de.beltevia.media.ui

internal object AdminBrandingNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
