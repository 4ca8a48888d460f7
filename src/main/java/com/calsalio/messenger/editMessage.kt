/*
 * Saves edited text locally, refreshes the chat's last message, and, when the message has a server
 * id, saves and sends a system "edit" command with the new text.
 */
package com.calsalio.messenger

import data.MessageEntity
import kotlin.text.trim
import utils.ActionHelper
import utils.EditDeletePayload
import utils.PayloadHelper

internal suspend fun MainViewModel.editMessageJob(newText: String, originalMsg: MessageEntity) {
    // Complex messages keep their JSON and change only its text field; unparsable JSON aborts the
    // edit untouched, and only plain text is trimmed.
    val textToSave = if (originalMsg.msgType == "complex") {
        val payload = PayloadHelper.fromJson(originalMsg.text) ?: return
        PayloadHelper.toJson(payload.copy(text = newText))
    } else newText.trim()

    dao.updateMessageLocal(originalMsg.localId, textToSave)
    dao.updateLastMessageForChat(originalMsg.chatId)

    // Only messages already known to the server need an edit command
    if (originalMsg.serverId > 0) {
        val payload = ActionHelper.toJson(EditDeletePayload(originalMsg.serverId, textToSave))
        val cmdMsg = MessageEntity(chatId = originalMsg.chatId, sender = "Me", nickname = "System", timestamp = System.currentTimeMillis(), status = 0, msgType = "edit", text = payload, isSystem = true)
        dao.insertMessageAndSetId(cmdMsg)
        network.sendMessage(cmdMsg)
    }
}
