/*
 * Turns wheel and trackpad scroll events into direct scrolling of a lazy list. It takes whichever
 * axis moved more, so horizontal scrolling also moves the list. The loop runs until the
 * pointer-input coroutine is cancelled. Events it acts on are marked consumed.
 */
package com.calsalio.messenger

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class TabMembersPointerInput(private val listState: LazyListState) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                if (event.type == PointerEventType.Scroll) {
                    val change = event.changes.firstOrNull()
                    if (change != null) {
                        val verticalScroll = change.scrollDelta.y
                        val horizontalScroll = change.scrollDelta.x
                        
                        // Берём ось с бо́льшим сдвигом прокрутки
                        val delta = if (abs(horizontalScroll) > abs(verticalScroll)) horizontalScroll else verticalScroll
                        
                        // Events with zero delta are left unconsumed for other handlers.
                        if (delta != 0f) {
                            // The delta is scaled by 20, so a wheel delta of 1 moves the list by
                            // 20 pixels.
                            listState.dispatchRawDelta(delta * 20f)
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
            }
        }
    }
}
