package com.calsalio.messenger.screens

import network.GroupMemberInfo

/**
 * Wraps an existing [previous] comparator and, on a tie, falls back to nickname
 * (case-insensitive).
 */
class ThenByNicknameComparator(private val previous: Comparator<GroupMemberInfo>) : Comparator<GroupMemberInfo> {
    /**
     * Not a total order by identity: members whose nicknames differ only in case, and that tie in
     * previous, compare as 0.
     */
    override fun compare(a: GroupMemberInfo, b: GroupMemberInfo): Int {
        val c = previous.compare(a, b)
        // Nickname is compared only on a tie, so the wrapped order always wins; lowercasing makes
        // "bob" and "Bob" equal.
        return if (c != 0) c
        else compareValues(a.nickname.lowercase(), b.nickname.lowercase())
    }
}
