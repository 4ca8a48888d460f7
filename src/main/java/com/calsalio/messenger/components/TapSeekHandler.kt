/*
 * Turns a tap on a component into one seek call with the tap's x position and the component's
 * width in pixels.
 */
package com.calsalio.messenger.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TapSeekHandler(private val performSeek: (Float, Int) -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { pos -> performSeek(pos.x, size.width) }
    }
}
