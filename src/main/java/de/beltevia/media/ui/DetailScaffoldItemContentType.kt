package de.beltevia.media.ui

// Maps a cast list index to the content type of the item at that position.
internal class DetailScaffoldItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * index must be a valid index into items, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
