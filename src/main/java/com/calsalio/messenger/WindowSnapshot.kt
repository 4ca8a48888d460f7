/*
 * Holds a window's placement, minimized flag, position and size together as one immutable value.
 */
package com.calsalio.messenger

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

/**
 * Being a data class, equal field values make snapshots equal.
 */
internal data class WindowSnapshot(
    val placement: WindowPlacement,
    val minimized: Boolean,
    val position: WindowPosition,
    val size: DpSize,
)
