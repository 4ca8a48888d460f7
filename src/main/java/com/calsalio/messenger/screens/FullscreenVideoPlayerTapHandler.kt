/*
 * Each tap on the area inverts the given boolean state, which the player uses to show or hide its
 * controls.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 点击触屏，切换控件显示状态
 */
class FullscreenVideoPlayerTapHandler(private val showControls: MutableState<Boolean>) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The lambda captures the state object, so it always flips the current value.
        detectTapGestures(onTap = { showControls.value = !showControls.value })
    }
}
