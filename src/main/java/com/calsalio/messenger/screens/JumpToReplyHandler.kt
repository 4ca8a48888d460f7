/*
 * Builds the callback for tapping a reply quote: it stores the target as pending and asks the view
 * model to jump to that message.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import com.calsalio.messenger.MainViewModel

internal fun jumpToReplyHandler(
    viewModel: MainViewModel,
    pendingScrollTargetId: MutableState<Long?>,
    highlightedMsgId: MutableState<Long?>
): (Long) -> Unit {
    return { replyTargetId ->
        pendingScrollTargetId.value = replyTargetId
        // The old highlight is cleared so that the scroll collector can set it again after
        // scrolling.
        highlightedMsgId.value = null
        viewModel.jumpToMessage(replyTargetId, null)
    }
}
