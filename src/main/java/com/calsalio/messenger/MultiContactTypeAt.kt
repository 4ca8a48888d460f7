/*
 * Maps a list index to that item's content type through contentType.
 */
package com.calsalio.messenger

internal class MultiContactTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
