/*
 * Scrolls a tab row's ScrollState sideways in response to mouse-wheel events inside a
 * pointer-input loop. The loop runs until its coroutine is cancelled and consumes only the scroll
 * events it applies.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Обработчик колёсика мыши для прокрутки строки табов.
 * Конвертирует вертикальное вращение колёсика в горизонтальное смещение.
 */
suspend fun AwaitPointerEventScope.scrollTabsOnWheel(tabScrollState: ScrollState) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        if (event.type == PointerEventType.Scroll) {
            val change = event.changes.firstOrNull()
            if (change != null) {
                val scrollDelta = change.scrollDelta
                // Uses whichever axis moved more, so a sideways wheel or swipe works as well as a
                // vertical one; on a tie, y is used.
                val delta = if (kotlin.math.abs(scrollDelta.x) > kotlin.math.abs(scrollDelta.y)) {
                    scrollDelta.x
                } else {
                    scrollDelta.y
                }
                if (delta != 0f) {
                    // Scales the delta by 20 before applying it, so a delta of 1 moves 20 pixels;
                    // an event with zero delta is left unconsumed.
                    tabScrollState.dispatchRawDelta(delta * 20f)
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }
}
