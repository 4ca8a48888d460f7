package com.calsalio.messenger.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberDarkBlue
import com.calsalio.messenger.cyberText
import com.calsalio.messenger.openForceUpdateSite

/** Covers the whole window when the server no longer accepts this version; only updating is left. */
@Composable
fun UpdateScreen() {
    // Read here because openForceUpdateSite receives the handler as an argument.
    val uriHandler = LocalUriHandler.current
    // The empty clickable has no indication. It takes clicks so nothing under this screen can be
    // used, and shows no ripple.
    Box(
        modifier = Modifier.fillMaxSize().background(cyberDarkBlue)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.padding(32.dp)) {
            Text("ВЕРСИЯ УСТАРЕЛА", color = cyberBlue, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text("Эта версия больше не поддерживается сервером. Установите новую версию.", color = cyberText,
                fontSize = 13.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
            // The only action on this screen. Nothing here closes it.
            TechButton("ОБНОВИТЬ", { openForceUpdateSite(uriHandler) }, Modifier.width(260.dp), Icons.Default.SystemUpdate, cyberBlue)
        }
    }
}
