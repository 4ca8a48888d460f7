/*
 * Watches the window's placement, minimized flag, position and size, remembers the floating
 * geometry, and then saves the window state. collectLatest cancels the pending block whenever a
 * new snapshot arrives, so the 300 ms delay acts as a debounce: a drag is saved only after its
 * changes pause.
 */
package com.calsalio.messenger

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

suspend fun windowEffect(windowState: WindowState, lastFloating: LastFloatingWindow) {
    snapshotFlow {
        WindowSnapshot(
            placement = windowState.placement,
            minimized = windowState.isMinimized,
            position = windowState.position,
            size = windowState.size
        )
    }
        .collectLatest { snap ->

            if (!snap.minimized && snap.placement == WindowPlacement.Floating) {
                // Only a floating, non-minimized window updates the stored geometry, so maximized
                // or minimized bounds never overwrite it. A null result keeps the previous value.
                floatingGeometry(windowState)?.let { geometry ->
                    lastFloating.geometry = geometry
                }
            }

            delay(300)
            persistWindowNow(windowState, lastFloating)
        }
}
