package com.calsalio.messenger.screens

import com.calsalio.messenger.MainViewModel
import data.MessageEntity

internal fun openChatFromNickCallback(
    viewModel: MainViewModel,
    msg: MessageEntity
): (String) -> Unit {
    // The message's serverId goes along as the invite id, so a group mentioned in it can be
    // joined through this message.
    return { login ->
        viewModel.openChatOrSearch(login, inviteSrvId = msg.serverId)
    }
}
