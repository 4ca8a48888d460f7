/*
 * Zooms with the mouse wheel: each scroll step changes the scale by ten percent, and the pan
 * offset is re-clamped afterwards.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntSize

/**
 * 滚动放大缩小
 */
suspend fun AwaitPointerEventScope.zoomOnScroll(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    containerSize: MutableState<IntSize>,
    imageSize: MutableState<IntSize>,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue

        // Only the first change's vertical delta counts, so horizontal scrolling is ignored.
        val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
        if (dy == 0f) continue

        val oldScale = scale.value
        // Scrolling up multiplies by 1.1 and scrolling down divides by 1.1, kept within 1 to 5;
        // for example, 4.8 becomes 5.28, which is capped to 5.
        val newScale = (oldScale * if (dy < 0) 1.1f else 0.9090909f).coerceIn(1f, 5f)
        scale.value = newScale

        offset.value = clampOffset(containerSize, imageSize, offset.value, newScale)
        // Consuming the changes keeps other handlers from also reacting to this scroll.
        event.changes.forEach { it.consume() }
    }
}
