/*
 * Ends any sync display when the connection state is not online. It cancels the indefinite
 * animation and zeroes every sync progress field. Online states leave sync untouched.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class SyncOnlineCollector(
    private val viewModel: MainViewModel
) : FlowCollector<String> {

    override suspend fun emit(state: String) {
        // Any state beginning with "Online" counts as online, not just the exact word.
        val online =
            state == "Online" ||
                    state.startsWith("Online")

        // Acts only while syncing, so further offline states have nothing left to reset.
        if (!online && viewModel.isSyncing) {

            viewModel.syncDecelJob?.cancel()
            viewModel.syncIndefinite = false

            viewModel.isSyncing = false
            viewModel.syncCurrentProgress = 0
            viewModel.syncTotalCount = 0
            viewModel.syncDisplayProgress = 0.0f
        }
    }

}
