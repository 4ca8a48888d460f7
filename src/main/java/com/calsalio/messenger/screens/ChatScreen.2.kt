package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawLazyListScrollbar(
    state: LazyListState,
    color: Color
) {
    val layoutInfo = state.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    val totalItems = layoutInfo.totalItemsCount
    val viewportHeight = size.height
    if (visibleItems.isEmpty() || totalItems <= 1 || viewportHeight <= 0f) return

    // The full content height is estimated from the average size of the visible items.
    val avgItemSize = visibleItems.sumOf { it.size }.toFloat() / visibleItems.size
    val estimatedTotalHeight = avgItemSize * totalItems
    if (estimatedTotalHeight <= viewportHeight) return

    val firstItem = visibleItems.first()
    // The first item's offset is negative once it is partly scrolled off the top, so subtracting
    // it adds the hidden part.
    val scrollOffset = (firstItem.index * avgItemSize - firstItem.offset).coerceAtLeast(0f)
    val maxScroll = (estimatedTotalHeight - viewportHeight).coerceAtLeast(1f)
    val scrollProgress = (scrollOffset / maxScroll).coerceIn(0f, 1f)

    val minThumbHeight = 24.dp.toPx()
    // coerceIn throws when its minimum exceeds its maximum, so a viewport shorter than the minimum
    // thumb draws nothing.
    if (viewportHeight < minThumbHeight) return
    // The thumb scales with the visible fraction, for example a viewport of 800 over an estimated
    // 3200 gives 200.
    val thumbHeight = (viewportHeight * viewportHeight / estimatedTotalHeight)
        .coerceIn(minThumbHeight, viewportHeight)
    val maxThumbOffset = (viewportHeight - thumbHeight).coerceAtLeast(0f)
    val thumbOffset = scrollProgress * maxThumbOffset

    drawRoundRect(
        color = color,
        topLeft = Offset(4.dp.toPx(), thumbOffset),
        size = Size(2.dp.toPx(), thumbHeight),
        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
    )
}
