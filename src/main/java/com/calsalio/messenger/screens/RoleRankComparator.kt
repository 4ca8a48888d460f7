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
