/*
 * Turns a (chat id, limit) pair into message lists from the view model's DAO. Because it is an
 * extension on FlowCollector, it pushes every list from the chosen flow into the receiving
 * collector.
 */
package com.calsalio.messenger

import data.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class LimitedMessagesTransform(
    private val viewModel: MainViewModel
) {

    suspend fun FlowCollector<List<MessageEntity>>.transform(
        params: Pair<String, Int>
    ) {
        val chatId = params.first
        val limit = params.second

        // emitAll collects the chosen flow until it completes, so this call suspends for as long
        // as that flow keeps emitting.
        emitAll(
            if (chatId.isEmpty()) {
                // An empty chat id emits a single empty list and skips the DAO query.
                flowOf(emptyList())
            } else {
                viewModel.dao.getLimitedMessages(chatId, limit)
            }
        )
    }

}
