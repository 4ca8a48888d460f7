/*
 * Collects index events for the chat list, scrolls to each index, and then moves the pending reply
 * target into the highlighted id. jumpToReplyHandler sets the pending id and clears the highlight,
 * and this collector consumes the pending id once the scroll has finished.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow

@Composable
internal fun ChatViewScrollCollector(
    scrollIndexEvents: Flow<Int>,
    listState: LazyListState,
    pendingScrollTargetId: MutableState<Long?>,
    highlightedMsgId: MutableState<Long?>
) {
    // Keyed on listState, so collection restarts only when a different list state is passed in.
    LaunchedEffect(listState) {
        scrollIndexEvents
            .collect { index ->
                // Прокрутка к цели с небольшим сдвигом, затем подсветка ожидаемого сообщения.
                listState.animateScrollToItem(index)
                listState.animateScrollBy(-30f)
                // The pending id is cleared after it is copied, so a later scroll event with no
                // new target leaves the highlight unchanged.
                if (pendingScrollTargetId.value != null) {
                    highlightedMsgId.value = pendingScrollTargetId.value
                    pendingScrollTargetId.value = null
                }
            }
    }
}
