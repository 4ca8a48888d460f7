/*
 * Animates the pager back one page from the current one.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
