package com.calsalio.messenger.screens

import network.GroupMemberInfo

/**
 * `index → key` view over the [items] list.
 */
class ItemKeyAt(
    private val key: (GroupMemberInfo) -> Any,
    private val items: List<GroupMemberInfo>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
