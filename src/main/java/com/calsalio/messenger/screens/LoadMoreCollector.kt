/*
 * Watches the index of the last visible chat item and asks the view model for more messages once
 * that index reaches the last loaded message.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.calsalio.messenger.MainViewModel
import data.MessageEntity

@Composable
internal fun LoadMoreCollector(
    viewModel: MainViewModel,
    listState: LazyListState,
    messages: State<List<MessageEntity>>
) {
    // snapshotFlow reads only listState, so it emits only when the last visible index changes. A
    // change in the size of messages alone does not trigger a check. For example, with 50
    // messages, a last visible index of 49 is at least 49, so loading starts.
    LaunchedEffect(listState) {
        // Подгружаем ещё, когда долистали до конца списка.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex != null && lastVisibleIndex >= messages.value.size - 1) {
                    viewModel.loadMoreMessages()
                }
            }
    }
}
