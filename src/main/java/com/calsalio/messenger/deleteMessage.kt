/*
 * Deletes a message's files, then removes or hides its row and refreshes the chat's last message;
 * for everyone-deletes of server-known messages, it saves and sends a system "delete" command.
 */
package com.calsalio.messenger

import data.MessageEntity
import utils.ActionHelper
import utils.EditDeletePayload
import utils.deleteMessageFiles

internal suspend fun MainViewModel.deleteMessageJob(originalMsg: MessageEntity, forEveryone: Boolean) {
    deleteMessageFiles(originalMsg)

    if (forEveryone) {
        dao.deleteMessageByLocalId(originalMsg.localId)
    } else {
        dao.hideMessageForMe(originalMsg.localId)
    }
    dao.updateLastMessageForChat(originalMsg.chatId)

    // Only messages already known to the server need a delete command
    if (forEveryone && originalMsg.serverId > 0) {
        val payload = ActionHelper.toJson(EditDeletePayload(originalMsg.serverId))
        // The command carries only the server id, wrapped by ActionHelper, so the receiving side
        // can find the message.
        val cmdMsg = MessageEntity(chatId = originalMsg.chatId, sender = "Me", nickname = "System", timestamp = System.currentTimeMillis(), status = 0, msgType = "delete", text = payload, isSystem = true)
        dao.insertMessageAndSetId(cmdMsg)
        network.sendMessage(cmdMsg)
    }
}
