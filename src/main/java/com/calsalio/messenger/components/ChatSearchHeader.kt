package com.calsalio.messenger.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberDarkPanel
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberText

/**
 * Шапка поиска по чату: запрос, «n/всего», к предыдущему (более новому) и следующему (более
 * старому) совпадению; Enter или клик по счётчику прокручивает к текущему.
 */
@Composable
fun ChatSearchHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    resultCount: Int,
    currentIndex: Int,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onJump: () -> Unit,
    onClose: () -> Unit
) {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so the field requests focus once when the header first appears, not on every
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Row(
        Modifier.fillMaxWidth().background(cyberDarkPanel).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClose, content = ComposableSingletonsChatSearchHeaderKt.closeSearchIcon)
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = TextStyle(color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
            cursorBrush = SolidColor(cyberBlue),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("Поиск в чате...", color = cyberGrey, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                inner()
            },
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp).focusRequester(focus).onPreviewKeyEvent {
                // The preview handler sees Enter and Escape before the field does. Returning true
                // consumes them, and all other keys reach the field.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { onJump(); true }
                else if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onClose(); true } else false
            }
        )
        // currentIndex is zero-based, e.g. index 2 of 7 shows "3/7". With no results the counter
        // shows 0/0 and cannot be clicked.
        Text(
            if (resultCount == 0) "0/0" else "${currentIndex + 1}/$resultCount",
            color = if (resultCount > 0) cyberBlue else cyberGrey, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.clickable(enabled = resultCount > 0, onClick = onJump).padding(horizontal = 6.dp)
        )
        // Up (earlier) calls onNext and stays enabled until the last result. With no results the
        // bound is -1, so it is disabled.
        IconButton(onClick = onNext, enabled = currentIndex < resultCount - 1) {
            Icon(Icons.Default.KeyboardArrowUp, "Раньше", tint = cyberBlue)
        }
        // Down (later) calls onPrevious and is disabled at index 0.
        IconButton(onClick = onPrevious, enabled = currentIndex > 0) {
            Icon(Icons.Default.KeyboardArrowDown, "Позже", tint = cyberBlue)
        }
    }
}
