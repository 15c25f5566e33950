package de.beltevia.media.ui

internal class SeasonScreenItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val episodes: List<T>,
) : (Int) -> Any? {
  /**
   * index must be a valid index into episodes, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? {
    return contentType(episodes[index])
  }
}
