/*
 * Builds an emoji callback that sends a reaction only when the user is not a guest and not banned,
 * the peer is not blocked, and the message has a positive serverId.
 */
package com.calsalio.messenger.screens

import com.calsalio.messenger.MainViewModel
import data.MessageEntity

internal fun reactToMessageAction(
    viewModel: MainViewModel,
    msg: MessageEntity,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean
): (String) -> Unit {
    return { emoji ->
        if (!isGuest && !isBanned && !blockedPeer && msg.serverId > 0) {
            viewModel.reactToMessage(msg, emoji)
        }
    }
}
