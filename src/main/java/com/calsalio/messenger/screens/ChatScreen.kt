package com.calsalio.messenger.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberDarkPanel
import com.calsalio.messenger.cyberText
import java.io.File

@Composable
fun VoicePreviewBar(
    file: File,
    viewModel: MainViewModel,
    onDelete: () -> Unit,
    onSend: () -> Unit
) {
    // The preview plays under message id -1, so this is true only while this unsent file is the
    // one playing.
    val isPlaying = viewModel.currentPlayingMsgId == -1L
    Row(
        Modifier
            .fillMaxWidth()
            .background(cyberDarkPanel)
            .border(1.dp, cyberBlue.copy(alpha = 0.4f))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // One button toggles: it stops whatever is playing, or starts the preview under id -1.
        IconButton(
            onClick = {
                if (isPlaying) viewModel.stopAudio()
                else viewModel.playVoice(-1L, file.absolutePath)
            }
        ) {
            Icon(
                if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                null,
                tint = cyberBlue,
                modifier = Modifier.size(24.dp)
            )
        }
        Text(
            "🎤 Прослушать перед отправкой",
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = cyberText,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        TechButton(
            "УДАЛИТЬ",
            onClick = onDelete,
            modifier = Modifier.width(130.dp),
            icon = Icons.Default.Delete,
            color = Color.Red
        )
        Spacer(Modifier.width(8.dp))
        TechButton(
            "ОТПРАВИТЬ",
            onClick = onSend,
            modifier = Modifier.width(140.dp),
            icon = Icons.AutoMirrored.Filled.Send,
            color = cyberBlue
        )
    }
}

// === КАСТОМНЫЙ СКРОЛЛБАР ДЛЯ LazyColumn ===
fun Modifier.verticalScrollbar(
    state: LazyListState,
    color: Color = cyberBlue.copy(alpha = 0.6f)
): Modifier = this.then(
    Modifier.drawWithContent {
        // The content is drawn first, so the scrollbar is painted over the list.
        drawContent()
        
        val layoutInfo = state.layoutInfo
        val totalItems = layoutInfo.totalItemsCount
        // With no items there is no position to show, and the sizes below would divide by zero.
        if (totalItems == 0) return@drawWithContent
        
        val viewportHeight = layoutInfo.viewportSize.height.toFloat()
        val firstVisibleIndex = state.firstVisibleItemIndex
        val scrollOffset = state.firstVisibleItemScrollOffset
        
        // Высота скроллбара пропорциональна видимой области
        val scrollbarHeight = (viewportHeight * viewportHeight / (totalItems * 100f)).coerceIn(20f, viewportHeight)
        
        // Расчёт позиции скроллбара
        val scrollableArea = viewportHeight - scrollbarHeight
        // Every item is treated as 100 px tall, so the offset adds a fraction of one item.
        // Example: index 4, offset 50, 11 items gives (4 + 0.5) / 10 = 0.45. A single item leaves
        // the divisor at zero, hence the guard.
        val scrollFraction = if (totalItems > 1) {
            (firstVisibleIndex.toFloat() + scrollOffset / 100f) / (totalItems - 1)
        } else 0f
        
        // Clamping keeps the thumb inside the track when the fraction goes past 0..1.
        val scrollbarY = (scrollFraction * scrollableArea).coerceIn(0f, scrollableArea)
        
        // Рисуем полоску скроллбара (справа)
        val barWidth = 4.dp.toPx()
        
        // Фон скроллбара
        drawRect(
            color = cyberDarkPanel,
            topLeft = Offset(size.width - barWidth * 2, 0f),
            size = Size(barWidth * 2, viewportHeight)
        )
        
        // Ползунок скроллбара
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width - barWidth * 2 + 1, scrollbarY),
            size = Size(barWidth * 2 - 2, scrollbarHeight),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(barWidth, barWidth)
        )
    }
)

@Composable
fun LazyListScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
    color: Color = cyberBlue.copy(alpha = 0.6f)
) {
    // Чтение состояния прокрутки во время композиции
    state.firstVisibleItemIndex
    // Reading these here makes this composable recompose whenever they change.
    state.firstVisibleItemScrollOffset
    state.layoutInfo
    
    // The track and thumb are drawn against the right edge of this 10 dp canvas.
    Canvas(
        modifier = modifier.width(10.dp)
    ) {
        // Вычисляем параметры скроллбара
        val layoutInfo = state.layoutInfo
        val totalItems = layoutInfo.totalItemsCount
        
        if (totalItems == 0) return@Canvas
        
        // Partly visible items count too, so the thumb is slightly taller than the exact share.
        val visibleItems = layoutInfo.visibleItemsInfo.size.toFloat()
        val firstVisibleIndex = state.firstVisibleItemIndex
        
        val viewportHeight = size.height
        // Example: an 800 px viewport with 10 of 100 items visible gives an 80 px thumb. The 30 px
        // floor keeps it visible on long lists.
        val scrollbarHeight = (viewportHeight * (visibleItems / totalItems)).coerceIn(30f, viewportHeight)
        
        // Позиция ползунка
        val scrollableArea = viewportHeight - scrollbarHeight
        val scrollFraction = if (totalItems > visibleItems) {
            // Example: index 45, 100 items, 10 visible gives 45 / 90 = 0.5. When everything fits,
            // the divisor would be zero or negative, so the thumb stays at the top.
            firstVisibleIndex.toFloat() / (totalItems - visibleItems)
        } else 0f
        
        val scrollbarY = (scrollFraction * scrollableArea).coerceIn(0f, scrollableArea)
        
        // Фон скроллбара
        drawRect(
            color = cyberDarkPanel,
            topLeft = Offset(size.width - 10.dp.toPx(), 0f),
            size = Size(10.dp.toPx(), viewportHeight)
        )
        
        // Рамка
        drawRect(
            color = cyberBlue.copy(alpha = 0.3f),
            topLeft = Offset(size.width - 10.dp.toPx(), 0f),
            size = Size(10.dp.toPx(), viewportHeight),
            style = Stroke(width = 1.dp.toPx())
        )
        
        // Ползунок скроллбара с закруглением
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width - 10.dp.toPx() + 2, scrollbarY + 2),
            size = Size(6.dp.toPx(), scrollbarHeight - 4),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx(), 3.dp.toPx())
        )
    }
}
