/*
 * Marks a chat as read up to a message, telling the server only when needed, then updating local
 * seen state and the unread count.
 */
package com.calsalio.messenger

import data.MessageEntity

class MarkChatSeenProgress(
    private val viewModel: MainViewModel,
    private val msg: MessageEntity
) {
    suspend fun execute() {
        // Skipped for messages already seen or with a serverId of 0 or less.
        if (!msg.isSeen && msg.serverId > 0) viewModel.network.markRead(msg.serverId, msg.chatId)
        viewModel.dao.markLocallySeenUpTo(msg.chatId, msg.localId)
        // Runs after the seen update so the count reflects the new flags.
        viewModel.dao.recalculateUnreadCount(msg.chatId)
    }
}
