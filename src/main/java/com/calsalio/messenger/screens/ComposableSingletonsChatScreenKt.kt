/*
 * Keeps the chat screen's reusable composable lambdas in one object: six icon slots and one
 * lazy-list spacer. Because they are object vals, each lambda is created once on first access and
 * shared by every caller. All six icons use the shared cyberBlue tint and set no modifier, so
 * their size is left to Icon's defaults. Their Russian content descriptions are what accessibility
 * services announce.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsalio.messenger.cyberBlue

internal object ComposableSingletonsChatScreenKt {
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Поиск сообщений",
            tint = cyberBlue
        )
    }

    internal val groupSettingsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Settings, contentDescription = "Настройки", tint = cyberBlue)
    }

    internal val callIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Звонок",
            tint = cyberBlue
        )
    }

    /**
     * The LazyItemScope receiver means this is meant as item content inside a lazy list, where it
     * adds 8 dp of vertical space.
     */
    internal val listFooterSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    internal val cancelReplyIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Отмена", tint = cyberBlue)
    }

    /**
     * Uses the auto-mirrored Send icon, which flips horizontally in right-to-left layouts, unlike
     * the other icons here.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = cyberBlue)
    }

    internal val recordVoiceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "Записать",
            tint = cyberBlue
        )
    }
}
