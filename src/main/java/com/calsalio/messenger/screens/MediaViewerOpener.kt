/*
 * Builds the callback that stops the current video and then opens the media viewer at the given
 * message id and media index.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsalio.messenger.MainViewModel

@Composable
internal fun mediaViewerOpener(
    viewModel: MainViewModel,
    mediaViewer: MutableState<Pair<Long, Int>?>
): (Long, Int, String) -> Unit {
    return { msgId, index, _ ->
        viewModel.videoManager.stopCurrent()
        mediaViewer.value = msgId to index
    }
}
