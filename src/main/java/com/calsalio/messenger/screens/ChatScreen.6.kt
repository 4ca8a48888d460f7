package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Report
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.copyToClipboard
import com.calsalio.messenger.cyberBlue

// Action buttons of the user menu: open chat, copy login, and, depending on the user's state,
// proposing a ban or the admin ban/remove actions. Every action except opening the chat closes the menu.
@Composable
private fun chatActionButtons(viewModel: MainViewModel, nickLogin: String, isGuest: Boolean, isBanned: Boolean, targetLogin: String, isAdminRole: Boolean, nickMenuLoginDelegate: MutableState<String?>) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
        TechButton("ОТКРЫТЬ ЧАТ", { openChat(viewModel, nickLogin, nickMenuLoginDelegate) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.Chat, cyberBlue.copy(alpha = 0.2f), false)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
        // The login is copied with an "@" prefix, so "abc" becomes "@abc".
        TechButton("СКОПИРОВАТЬ LOGIN", { copyToClipboard("@$nickLogin"); setNickMenuLogin(nickMenuLoginDelegate, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.ContentCopy, cyberBlue.copy(alpha = 0.2f), false)
        // Each spacer sits inside its conditional block, so hidden buttons leave no extra gap.
        if (!isGuest && !isBanned) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            TechButton("ПРЕДЛОЖИТЬ БАН", { viewModel.network.proposeGroupBan(targetLogin, nickLogin); setNickMenuLogin(nickMenuLoginDelegate, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.Report, Color.Red.copy(alpha = 0.2f), false)
        }
        // The admin buttons do not check isBanned, so an admin also sees them for a user who is
        // already banned. When neither flag hides it, the propose-ban button appears above them
        // too.
        if (isAdminRole) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            // A ban is sent as a role change with the role string "ban", not as a separate call.
            // It takes the same (targetLogin, nickLogin) order as the propose and remove calls.
            TechButton("ЗАБАНИТЬ", { viewModel.network.setUserRole(targetLogin, nickLogin, "ban"); setNickMenuLogin(nickMenuLoginDelegate, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.Block, Color.Red.copy(alpha = 0.2f), false)
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            TechButton("ВЫКИНУТЬ", { viewModel.network.removeFromGroup(targetLogin, nickLogin); setNickMenuLogin(nickMenuLoginDelegate, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.PersonRemove, Color.Red.copy(alpha = 0.2f), false)
        }
    }
}
