/*
 * Renders an about screen: a header with a back action, then a scrollable, centered column with a
 * logo box, the app name, the version from GlobalState.AppVer, a divider and two InfoBlock cards.
 * AboutScreen supplies all text and values, while InfoBlock only lays out a titled list of lines.
 * The server line shows connectionStatus as the view model holds it when this screen composes.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechHeader
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberBorder
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberText
import network.GlobalState

@Composable
fun AboutScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // The outer column fills the screen so the inner column's weight(1f) can take all height left
    // below the header.
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        TechHeader(title = "О ПРИЛОЖЕНИИ", onBack = onBack)
        // weight comes before verticalScroll so the scroll container gets a bounded height, and
        // padding comes after it so the 32dp inset scrolls with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // CutCornerShape(20.dp) cuts all four corners of the 100dp square, and the letter is
            // centered inside it.
            Box(modifier = Modifier.size(100.dp).border(2.dp, cyberBlue, CutCornerShape(20.dp)), contentAlignment = Alignment.Center) {
                Text("F", color = cyberBlue, fontSize = 56.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            Text("FURY MESSENGER", style = TextStyle(color = cyberBlue, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp))
            Text("DESKTOP EDITION", style = TextStyle(color = cyberGrey, fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp))
            Text("Версия ${GlobalState.AppVer}", style = TextStyle(color = cyberText.copy(alpha = 0.7f), fontSize = 13.sp, fontFamily = FontFamily.Monospace))
            // spacedBy(16.dp) also spaces these Spacers, so the gap from the version text to the
            // divider is 16 + 8 + 16 = 40dp, and the same again down to the first card.
            Spacer(Modifier.height(8.dp))
            // A 1dp-high, full-width box serves as the divider and spans the column width inside
            // the 32dp padding.
            Box(Modifier.fillMaxWidth().height(1.dp).background(cyberBorder.copy(alpha = 0.3f)))
            Spacer(Modifier.height(8.dp))
            // connectionStatus is inserted by a string template, so its toString() text is what
            // appears.
            InfoBlock("ПАРАМЕТРЫ", listOf("• сайт: https://app.example", "• Платформа: Compose Multiplatform (Desktop)", "• Сервер: ${viewModel.connectionStatus}"))
            InfoBlock("ВОЗМОЖНОСТИ", listOf("• Личные и групповые чаты", "• Голосовые сообщения", "• Передача файлов", "• Пересылка сообщений", "• Редактирование и удаление", "• Вкладки для контактов", "• Аудио/Видео Звонки"))
            Spacer(Modifier.height(8.dp))
            // The newline splits the notice into two lines, each centered by TextAlign.Center.
            Text("© 2025 Fury Messenger\nВсе права защищены", color = cyberGrey, fontSize = 11.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun InfoBlock(title: String, items: List<String>) {
    // Border and background share the same shape, which cuts only the bottom-end corner, so the
    // fill follows the border's cut; padding comes last so it insets the text, not the border.
    Box(
        modifier = Modifier.fillMaxWidth().border(1.dp, cyberBorder.copy(alpha = 0.4f), CutCornerShape(bottomEnd = 12.dp)).background(Color(0xFF0A1018), CutCornerShape(bottomEnd = 12.dp)).padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Text(title, color = cyberBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            // Each item becomes its own Text with an 18sp line height, and an empty list leaves
            // only the title and spacer.
            items.forEach { item ->
                Text(item, color = cyberText.copy(alpha = 0.85f), fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp)
            }
        }
    }
}
