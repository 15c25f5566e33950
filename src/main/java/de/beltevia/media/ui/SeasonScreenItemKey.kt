package de.beltevia.media.ui

internal class SeasonScreenItemKey<T>(
  private val key: (T) -> Any?,
  private val episodes: List<T>,
) : (Int) -> Any? {
  /**
   * index must be a valid index into episodes, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? {
    return key(episodes[index])
  }
}
