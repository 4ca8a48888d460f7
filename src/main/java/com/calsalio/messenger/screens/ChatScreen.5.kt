package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.cyberBlue
import data.MessageEntity

// Кнопки действий над выбранным сообщением.
@Composable
private fun messageActionButtons(
    selectedMsg: MessageEntity,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    isMe: Boolean,
    isChannel: Boolean,
    viewModel: MainViewModel,
    isGroup: Boolean,
    isAdminRole: Boolean,
    showActionSheet: MutableState<Boolean>,
    msgForAction: MutableState<MessageEntity?>,
    showReactionPicker: MutableState<Boolean>,
    showForwardDialog: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Reactions are gated by guest, ban and blocked-peer state as well as by the message
        // itself, so the check lives in one helper.
        if (canOpenReactionPicker(isGuest, isBanned, blockedPeer, selectedMsg)) {
            TechButton("РЕАКЦИЯ", { openReactionPicker(selectedMsg, showActionSheet, isGuest, isBanned, blockedPeer, msgForAction, showReactionPicker) }, Modifier.fillMaxWidth(), Icons.Default.Favorite, cyberBlue.copy(alpha=0.2f))
            Spacer(Modifier.height(8.dp))
        }

        // System messages cannot be forwarded; every other type can.
        if (selectedMsg.msgType != "system") {
            TechButton("ПЕРЕСЛАТЬ", { setActionSheetShown(showActionSheet, false); setForwardDialogShown(showForwardDialog, true) }, Modifier.fillMaxWidth(), Icons.AutoMirrored.Filled.Shortcut, cyberBlue.copy(alpha=0.2f))
            Spacer(Modifier.height(8.dp))
        }

        // Only the sender may edit, and only text or complex messages.
        if (isMe && (selectedMsg.msgType == "text" || selectedMsg.msgType == "complex")) {
            TechButton("РЕДАКТИРОВАТЬ", { setActionSheetShown(showActionSheet, false); setEditDialogShown(showEditDialog, true) }, Modifier.fillMaxWidth(), Icons.Default.Edit, cyberBlue.copy(alpha=0.2f))
            Spacer(Modifier.height(8.dp))
        }

        // Channels offer no delete-for-me; this button also has no trailing spacer.
        if (!isChannel) {
            TechButton("УДАЛИТЬ У МЕНЯ", { viewModel.deleteMessage(selectedMsg, false); setActionSheetShown(showActionSheet, false) }, Modifier.fillMaxWidth(), Icons.Default.Delete, Color.Red.copy(alpha=0.2f))
        }

        // The sender may delete for everyone in any chat, while others may do so only as group
        // admins. The spacer sits above this button because the button before it adds none.
        if (isMe || (isGroup && isAdminRole)) {
            Spacer(Modifier.height(8.dp))
            TechButton("УДАЛИТЬ У ВСЕХ", { viewModel.deleteMessage(selectedMsg, true); setActionSheetShown(showActionSheet, false) }, Modifier.fillMaxWidth(), Icons.Default.DeleteForever, Color.Red.copy(alpha=0.2f))
        }
    }
}

private fun openNickChat(viewModel: MainViewModel, nickLogin: String, nickMenuLogin: MutableState<String?>) {
    // The nick menu is closed before navigating so that it does not stay open over the chat that
    // is opened.
    setNickMenuLogin(nickMenuLogin, null)
    viewModel.openChatOrSearch(nickLogin)
}
