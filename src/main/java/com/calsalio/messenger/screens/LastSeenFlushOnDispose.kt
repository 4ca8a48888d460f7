/*
 * Returns a dispose handler that passes the buffered last-seen message to the view model when the
 * effect leaves composition. When the buffer holds null, nothing is sent.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.calsalio.messenger.MainViewModel
import data.MessageEntity

internal fun DisposableEffectScope.lastSeenFlushOnDispose(
    viewModel: MainViewModel,
    lastSeenBuffer: MutableState<MessageEntity?>
): DisposableEffectResult {
    return onDispose {
        // Flush last seen buffered message on exit
        lastSeenBuffer.value?.let { buffered ->
            viewModel.markChatSeenProgress(buffered)
        }
    }
}
