package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsalio.messenger.MainViewModel
import utils.RecommendationItem

/** Row content for the recommendations list; the click action is remembered per view model and item. */
class RecommendationItemContent(
    private val items: List<RecommendationItem>,
    private val viewModel: MainViewModel,
    private val viewingProfileLogin: MutableState<String?>,
    private val rightPanel: MutableState<HomeRightPanel>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // Throws if index is outside items; the lazy list is expected to pass indices within its
        // own item count.
        val rec = items[index]
        // Keyed on view model and item, so the action is rebuilt when either changes; the two
        // states are not keys, so a new state instance keeps the old action.
        val onClick = remember(viewModel, rec) {
            OpenRecommendationAction(viewModel, rec, viewingProfileLogin, rightPanel)
        }
        RecommendationItemView(rec, onClick)
    }
}
