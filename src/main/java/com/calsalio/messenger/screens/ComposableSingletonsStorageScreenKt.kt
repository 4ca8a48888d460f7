/*
 * Holds composable lambdas for a storage screen as values of one object. Three take a
 * LazyItemScope receiver, so each can be used directly as the content of a lazy-list item: a
 * spaced divider, a section header and an empty-state message. The other two take no receiver and
 * fit icon slots. Because they are vals of an object, each lambda instance is built once and
 * reused on every use.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberBorder

object ComposableSingletonsStorageScreenKt {

    /**
     * Spacer, divider and spacer give the row a vertical height of 4 + 1 + 4 = 9 dp. The border
     * color is drawn at 30% alpha so the line stays faint.
     */
    val spacedDividerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider(
            thickness = 1.dp,
            color = cyberBorder.copy(alpha = 0.3f)
        )
        Spacer(modifier = Modifier.height(4.dp))
    }

    /**
     * The 4 dp bottom padding keeps the header off the rows that follow it.
     */
    val dataHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "ДАННЫЕ ПО ЧАТАМ",
            modifier = Modifier.padding(bottom = 4.dp),
            color = cyberBlue.copy(alpha = 0.7f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 2.sp
        )
    }

    /**
     * The Box spans the full width and is padded 32 dp on all sides, so the message is centred
     * horizontally within that area.
     */
    val emptyStorageItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // Gray at 30% alpha makes the empty-state text fainter than the other entries.
            Text(
                "ХРАНИЛИЩЕ ПУСТО",
                color = Color.Gray.copy(alpha = 0.3f),
                fontFamily = FontFamily.Monospace
            )
        }
    }

    // Иконка очистки
    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteSweep, contentDescription = "Очистить", tint = Color.Red)
    }

    // Иконка настроек
    val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, contentDescription = "Настроить", Modifier.size(18.dp), Color.Gray.copy(alpha = 0.6f)) }
}
