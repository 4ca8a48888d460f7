/*
 * Click action for a recommendation. Like the contact action, it minimizes any call and clears the
 * viewed profile and the right panel. It then passes the recommendation's groupId to
 * openChatOrSearch instead of setting a chat directly.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import com.calsalio.messenger.MainViewModel
import utils.RecommendationItem

internal class OpenRecommendationAction(
    private val viewModel: MainViewModel,
    private val rec: RecommendationItem,
    private val viewingProfileLogin: MutableState<String?>,
    private val rightPanel: MutableState<HomeRightPanel>
) : () -> Unit {
    override fun invoke() {
        viewModel.callHandler.minimizeCall()
        viewingProfileLogin.value = null
        rightPanel.value = HomeRightPanel.None
        viewModel.openChatOrSearch(rec.groupId)
    }
}
