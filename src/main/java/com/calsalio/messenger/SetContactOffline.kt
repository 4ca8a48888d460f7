/*
 * Marks the contact keyed by the chat id offline by writing online status 0.
 */
package com.calsalio.messenger

class SetContactOffline(
    private val viewModel: MainViewModel,
    private val chatId: String
) {
    suspend fun execute() {
        viewModel.dao.updateContactOnlineStatus(chatId, 0)
    }
}
