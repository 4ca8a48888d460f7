/*
 * Stores each group action result string in the view model, overwriting the previous result.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class GroupActionResultCollector(
    private val viewModel: MainViewModel
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        viewModel.groupActionResult = value
    }
}
