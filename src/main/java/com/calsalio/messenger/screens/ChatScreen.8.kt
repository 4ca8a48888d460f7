package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// --- ИНСТРУМЕНТЫ РИСОВАНИЯ ---
fun Modifier.verticalScrollbar(
    state: LazyListState,
    color: Color
): Modifier = drawWithContent {
    // Content is drawn first so the thumb paints over the list.
    drawContent()

    val totalItems = state.layoutInfo.totalItemsCount
    // With one item or none there is nothing to scroll, so no thumb is drawn.
    if (totalItems <= 1) return@drawWithContent

    val scrollbarWidth = 2.dp.toPx()
    val scrollbarHeight = 50.dp.toPx()
    val endPadding = 4.dp.toPx()

    val availableHeight = size.height - scrollbarHeight
    // The view is no taller than the 50dp thumb.
    if (availableHeight <= 0) return@drawWithContent

    // Упрощенный расчет по индексу первого видимого элемента
    val firstVisibleIndex = state.firstVisibleItemIndex
    // Example: index 5 of 20 items gives 0.25; with 400px available, the thumb sits at y = 300.
    val fraction = firstVisibleIndex.toFloat() / totalItems.coerceAtLeast(1)

    // Отсчет снизу: при первом элементе ползунок внизу
    val scrollbarOffset = availableHeight - (fraction * availableHeight)

    val xPos = size.width - endPadding - scrollbarWidth
    val yPos = scrollbarOffset.coerceIn(0f, availableHeight)

    drawRoundRect(
        color = color,
        topLeft = Offset(xPos, yPos),
        size = Size(scrollbarWidth, scrollbarHeight),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx())
    )
}
