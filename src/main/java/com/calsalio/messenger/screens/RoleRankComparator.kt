package com.calsalio.messenger.screens

import network.GroupMemberInfo

/**
 * Orders members by role rank ascending, as given by [memberRoleRank].
 */
class RoleRankComparator : Comparator<GroupMemberInfo> {
    /**
     * Lower rank sorts first; members with equal rank compare as 0, leaving ties to any wrapping
     * comparator.
     */
    override fun compare(a: GroupMemberInfo, b: GroupMemberInfo): Int =
        compareValues(memberRoleRank(a.role), memberRoleRank(b.role))
}

/**
 * Rank of a group role for the members list: owner first, then admins, moderators, users,
 * guests, and banned members last; an unknown or missing role sorts with the guests.
 */
fun memberRoleRank(role: String?): Int = when (role) {
    "owner" -> 0
    "admin" -> 1
    "moderator" -> 2
    "user" -> 3
    "ban" -> 5
    else -> 4
}
