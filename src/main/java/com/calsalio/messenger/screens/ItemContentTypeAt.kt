package com.calsalio.messenger.screens

import network.GroupMemberInfo

/**
 * `index → contentType` view over the [items] list.
 */
class ItemContentTypeAt(
    private val contentType: (GroupMemberInfo) -> Any?,
    private val items: List<GroupMemberInfo>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; a null result is passed
     * through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
