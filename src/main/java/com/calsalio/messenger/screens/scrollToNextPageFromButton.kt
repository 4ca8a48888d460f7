/*
 * Takes the current page plus one and animates the pager there.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPageFromButton(pagerState: PagerState) {
    val target = pagerState.currentPage + 1
    pagerState.animateScrollToPage(target)
}
