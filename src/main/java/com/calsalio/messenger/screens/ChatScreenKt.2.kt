package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberText

// Dialog content shown when a picked file exceeds the upload size limit.
@Composable
private fun fileTooLargeContent(showFileTooLargeDialog: MutableState<Boolean>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("ОШИБКА", color = Color.Red, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(16.dp))
        // The 20 MB figure is fixed text here, so it has to be kept in step by hand with the limit
        // that triggers this dialog.
        Text("Размер файла превышает лимит.\nДопускаются файлы не более 20 МБ.", color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(24.dp))
        TechButton("ПОНЯТНО", { setShowFileTooLargeDialog(showFileTooLargeDialog, false) }, Modifier.fillMaxWidth(), Icons.Default.Check, cyberBlue)
    }
}

// Dialog content shown when sending media to a group is not allowed.
@Composable
private fun groupMediaBlockedContent(blockedText: String, groupMediaBlockedMessage: MutableState<String?>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Amber marks a restriction, distinct from the red used for the size error.
        Text("ОГРАНИЧЕНИЕ", color = Color(0xFFFFAA00), fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(16.dp))
        Text(blockedText, color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(24.dp))
        // The shown text comes in as blockedText, not read from this state, so setting the state
        // to null here does not itself change what this call renders.
        TechButton("ПОНЯТНО", { setGroupMediaBlockedMessage(groupMediaBlockedMessage, null) }, Modifier.fillMaxWidth(), Icons.Default.Check, cyberBlue)
    }
}

// Closes the action sheet and opens the reaction picker for the selected message.
private fun onMessageActionSelected(
    selectedMsg: data.MessageEntity,
    showActionSheet: MutableState<Boolean>,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    msgForAction: MutableState<data.MessageEntity?>,
    showReactionPicker: MutableState<Boolean>
) {
    // The sheet is closed unconditionally first, whatever openReactionPicker then does with the
    // guest, banned and blocked-peer flags.
    setShowActionSheet(showActionSheet, false)
    openReactionPicker(isGuest, isBanned, blockedPeer, msgForAction, showReactionPicker, selectedMsg)
}
