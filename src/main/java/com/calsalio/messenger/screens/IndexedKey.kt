package com.calsalio.messenger.screens

/** Adapts an item-based key function to an index-based one. */
class IndexedKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items, so items must match the list the lazy layout was given.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
