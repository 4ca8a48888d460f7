/*
 * Unpacks each (count, hits) pair and passes both to the view model's handleSearchResult. No state
 * is kept here.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import utils.SearchHit

internal class SearchResultCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Pair<Int, List<SearchHit>>> {

    override suspend fun emit(value: Pair<Int, List<SearchHit>>) {
        // The count comes first in the pair, separate from the hits list.
        val (count, hits) = value
        viewModel.handleSearchResult(count, hits)
    }

}
