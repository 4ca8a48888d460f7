/*
 * Passes every emitted string straight to the view model's showToast, without filtering or
 * deduplication.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(
    private val viewModel: MainViewModel
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        viewModel.showToast(value)
    }

}
