package de.beltevia.media.ui

// Maps a cast list index to the content type of the item at that position.
internal class DetailScaffoldItemContentType<T>(
  private val `$contentType`: (T) -> Any?,
  private val `$items`: List<T>,
) : (Int) -> Any? {
  /**
   * p1 must be a valid index into `$items`, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(p1: Int): Any? {
    return `$contentType`(`$items`[p1])
  }
}
