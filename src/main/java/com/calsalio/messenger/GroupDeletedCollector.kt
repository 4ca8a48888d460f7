/*
 * Closes the open chat when the group being deleted is that chat. Ids are compared
 * case-insensitively, and deletions of other groups are ignored.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import network.GlobalState

internal class GroupDeletedCollector(
    private val viewModel: MainViewModel
) : FlowCollector<String> {

    override suspend fun emit(groupId: String) {
        if (GlobalState.currentOpenChatId.value
                .equals(groupId, ignoreCase = true)
        ) {
            // An empty id is passed. LimitedMessagesTransform yields an empty message list for an
            // empty chat id.
            viewModel.setActiveChat("")
        }
    }

}
