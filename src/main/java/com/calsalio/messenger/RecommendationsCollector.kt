/*
 * Stores each recommendation list in the view model. It clears the loading flag once any result
 * arrives, including an empty list.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import utils.RecommendationItem

internal class RecommendationsCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<RecommendationItem>> {

    override suspend fun emit(value: List<RecommendationItem>) {

        viewModel.recommendations = value
        viewModel.isLoadingRecommendations = false

    }

}
