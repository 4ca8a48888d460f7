/*
 * Renders one chat-storage row by index. It formats the chat's total size and passes
 * ChatStorageItem a click handler. The handler writes the chat id and name into the shared state
 * holders before it sets showDialog, so a dialog that reacts to showDialog finds the selection
 * already filled in.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import utils.ChatStorageSummary
import utils.humanFileSize

class StorageItemContent(
    private val items: List<ChatStorageSummary>,
    private val selectedChatId: MutableState<String?>,
    private val selectedChatName: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass indices taken from this same
        // list.
        val item = items[index]
        val formattedSize = humanFileSize(item.totalSize)

        // Remembers the click handler that marks this chat as selected and opens the dialog
        val openChatSettings = remember(item) {
            {
                selectedChatId.value = item.chatId
                selectedChatName.value = item.name
                showDialog.value = true
            }
        }
        ChatStorageItem(
            item = item,
            formattedSize = formattedSize,
            onOpenSettings = openChatSettings
        )
    }

}
