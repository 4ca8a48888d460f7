package com.calsalio.messenger.screens

/**
 * `index → contentType` view over the [items] list (group members or contacts).
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; a null result is passed
     * through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
