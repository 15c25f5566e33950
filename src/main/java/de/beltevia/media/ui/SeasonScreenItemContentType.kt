package de.beltevia.media.ui

internal class SeasonScreenItemContentType<T>(
  private val `$contentType`: (T) -> Any?,
  private val `$episodes`: List<T>,
) : (Int) -> Any? {
  /**
   * p1 must be a valid index into `$episodes`, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(p1: Int): Any? {
    return `$contentType`(`$episodes`[p1])
  }
}
