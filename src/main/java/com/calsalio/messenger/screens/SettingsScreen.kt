/*
 * Renders the settings screen: a notification-sound toggle, two server-supplied login lists, a
 * link to storage usage and a save button. The toggle lives in local Compose state seeded from the
 * view model, so changes stay on this screen until save calls saveSettings and then onBack.
 * Leaving through the header's back action skips saveSettings, so the toggle is never passed on.
 * The login lists are collected from view-model state holders and recompose whenever those values
 * change.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.TechCheckbox
import com.calsalio.messenger.TechHeader
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberBorder
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberText

@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit, onNavigateToStorage: () -> Unit) {
    // The state is seeded only on first composition, so later changes to
    // viewModel.settingsSoundEnabled do not reset the checkbox while this screen stays composed.
    var soundEnabled by remember { mutableStateOf(viewModel.settingsSoundEnabled) }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TechHeader("НАСТРОЙКИ", onBack = onBack)
        val scrollState = rememberScrollState()
        // weight(1f) gives the scrolling column the height left under the header, so
        // verticalScroll has a bounded viewport. widthIn caps the content at 450dp, centred on
        // wide screens.
        Column(modifier = Modifier.weight(1f).verticalScroll(scrollState).padding(24.dp).widthIn(max = 450.dp).align(Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SectionTitle("УВЕДОМЛЕНИЯ")
            TechCheckbox(checked = soundEnabled, onCheckedChange = { soundEnabled = it }, label = "Звук уведомлений")
            Spacer(Modifier.height(8.dp))
            // The divider is a 1dp box in the border colour at 30% alpha, and the same
            // spacer-divider-spacer group separates every section.
            Box(Modifier.fillMaxWidth().height(1.dp).background(cyberBorder.copy(alpha = 0.3f)))
            Spacer(Modifier.height(8.dp))
            
            // Who ignores me, and whose messages private mode keeps off my wall; both lists come
            // from the server.
            val ignoredBy by viewModel.ignoredByLogins.collectAsState()
            val privateWall by viewModel.privateWallLogins.collectAsState()
            SectionTitle("МЕНЯ ИГНОРИРУЮТ")
            LoginList(ignoredBy)
            SectionTitle("ПРИВАТНАЯ СТЕНА")
            LoginList(privateWall)
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(cyberBorder.copy(alpha = 0.3f)))
            Spacer(Modifier.height(8.dp))

            SectionTitle("ХРАНИЛИЩЕ")
            TechButton("ИСПОЛЬЗОВАНИЕ ХРАНИЛИЩА", onClick = onNavigateToStorage, modifier = Modifier.fillMaxWidth(), icon = Icons.Default.Storage, color = cyberGrey)
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(cyberBorder.copy(alpha = 0.3f)))
            Spacer(Modifier.height(8.dp))
            
            // Keyed only on viewModel and onBack, yet the lambda reads soundEnabled through its
            // state delegate when clicked. A user who turns the sound off and then taps save
            // therefore stores false, not the value from first composition.
            val onSave: () -> Unit = remember(viewModel, onBack) {
                {
                    // Saving runs before onBack, so the view model already holds the new value
                    // when navigation leaves this screen.
                    viewModel.saveSettings(soundEnabled)
                    onBack()
                }
            }
            TechButton("СОХРАНИТЬ НАСТРОЙКИ", onSave, Modifier.fillMaxWidth(), Icons.Default.Save)
        }
    }
}

@Composable
fun SectionTitle(text: String) { 
    // Every section heading shares this style: bold monospace, 11sp, 3sp letter spacing, blue at
    // 70% alpha.
    Text(text, style = TextStyle(color = cyberBlue.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp), modifier = Modifier.padding(bottom = 4.dp)) 
}

@Composable
private fun LoginList(logins: List<String>) {
    // An empty list shows a single dash. Otherwise each login gets an "@" prefix on its own line,
    // so ["ann", "bob"] renders as "@ann" above "@bob".
    Text(if (logins.isEmpty()) "—" else logins.joinToString("\n") { "@$it" }, color = cyberText, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}
