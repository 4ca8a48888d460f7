/*
 * Flips the shared boolean state on every tap, so each tap shows or hides the player's controls.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 点击触屏，切换控件显示状态
 */
class FullscreenVideoPlayerOverlayTapHandler (private val showControls: MutableState<Boolean>) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reads and then writes the value, so two taps restore it.
        detectTapGestures(onTap = { showControls.value = !showControls.value })
    }
}
