/*
 * Adapts a key function that takes an item to one that takes a list index.
 */
package com.calsalio.messenger

internal class TabMembersKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
