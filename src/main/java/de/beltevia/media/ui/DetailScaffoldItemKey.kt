package de.beltevia.media.ui

// Maps a cast list index to the key of the item at that position.
internal class DetailScaffoldItemKey<T>(
  private val `$key`: (T) -> Any?,
  private val `$items`: List<T>,
) : (Int) -> Any? {
  /**
   * p1 must be a valid index into `$items`, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(p1: Int): Any? {
    return `$key`(`$items`[p1])
  }
}
