/*
 * Turns horizontal drags on a component into seek calls carrying the pointer position and width.
 */
package com.calsalio.messenger.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class DragSeekHandler(private val performSeek: (Float, Int) -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Uses each move's absolute x, ignoring the drag delta, and consumes the change first.
        detectHorizontalDragGestures(onHorizontalDrag = { change, _ ->
            change.consume()
            performSeek(change.position.x, size.width)
        })
    }
}
