/*
 * Stores each access-denied message from the flow in the view model, replacing any earlier one.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class AccessDeniedCollector(
    private val viewModel: MainViewModel
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        viewModel.accessDeniedMessage = value
    }

}
