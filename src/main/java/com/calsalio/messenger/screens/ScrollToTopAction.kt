/*
 * Returns a suspend action that animates the list back to its first item, so it has to run inside
 * a coroutine.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun scrollToTopAction(listState: LazyListState): suspend (CoroutineScope) -> Unit {
    return {
        listState.animateScrollToItem(0)
    }
}
