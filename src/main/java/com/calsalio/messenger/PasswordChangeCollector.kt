/*
 * Stores each emitted password-change status in the view model, so the latest value replaces
 * earlier ones.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

class PasswordChangeCollector(private val viewModel: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.passwordChangeStatus = value
    }
}
