/*
 * Turns a per-item content-type function into a lookup by index into items; an index outside items
 * throws.
 */
package com.calsalio.messenger.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
