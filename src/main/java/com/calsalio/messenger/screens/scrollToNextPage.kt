/*
 * Animates the pager forward one page from the current one.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
