/*
 * Applies a member list to the view model only when its chat id matches the currently open chat.
 * Lists for other chats are dropped.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import network.GlobalState
import network.GroupMemberInfo

internal class GroupMembersCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Pair<String, List<GroupMemberInfo>>> {

    override suspend fun emit(value: Pair<String, List<GroupMemberInfo>>) {
        val (chatId, members) = value
        // This is an exact, case-sensitive match, unlike the deleted and removed group collectors.
        // An id that differs only in case is discarded.
        if (GlobalState.currentOpenChatId.value != chatId) return
        viewModel.groupMembers = members
    }
}
