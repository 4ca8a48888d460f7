package com.calsalio.messenger.screens

/** Adapts an item-based content type function to an index-based one. */
class IndexedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Reads items by index, so items must be the same list the lazy layout indexes.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
