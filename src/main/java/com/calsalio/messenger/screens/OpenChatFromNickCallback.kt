package com.calsalio.messenger.screens

import androidx.compose.runtime.Composable
import com.calsalio.messenger.MainViewModel
import data.MessageEntity

@Composable
internal fun openChatFromNickCallback(
    viewModel: MainViewModel,
    msg: MessageEntity
): (String) -> Unit {
    // The message's serverId is passed as context for opening the chat or searching.
    return { login ->
        viewModel.openChatOrSearch(login, contextPeerMsgServerId = msg.serverId)
    }
}
