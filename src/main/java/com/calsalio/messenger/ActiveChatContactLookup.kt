/*
 * Fetches the stored contact keyed by this chat id, or null from the DAO.
 */
package com.calsalio.messenger

import data.Contact

class ActiveChatContactLookup(
    private val viewModel: MainViewModel,
    private val chatId: String
) {
    suspend fun execute(): Contact? {
        return viewModel.dao.getContact(chatId)
    }
}
