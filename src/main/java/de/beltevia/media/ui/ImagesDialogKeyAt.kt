package de.beltevia.media.ui

/** Key eines Eintrags anhand seines Index. */
internal class ImagesDialogKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key comes from that entry.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
