package com.calsalio.messenger.screens

import network.GroupMemberInfo

/**
 * Content-type provider for group-member list items: always `null`.
 */
object NoContentType : (GroupMemberInfo) -> Nothing? {
    /**
     * Returning null for every member puts all rows under one shared content type.
     */
    override fun invoke(p1: GroupMemberInfo): Nothing? = null
}
