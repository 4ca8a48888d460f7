/*
 * Handles removal from a group. It closes the chat if it is the open one, matching ids
 * case-insensitively. It then shows a toast in every case.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import network.GlobalState

internal class GroupRemovedCollector(
    private val viewModel: MainViewModel
) : FlowCollector<String> {

    override suspend fun emit(groupId: String) {
        if (GlobalState.currentOpenChatId.value
                .equals(groupId, ignoreCase = true)
        ) {
            viewModel.setActiveChat("")
        }

        // Runs even when a different chat is open, so the user is told regardless of which chat
        // they are viewing.
        viewModel.showToast(
            "Группа больше не существует"
        )
    }
}
