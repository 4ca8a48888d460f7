/*
 * Adds processed-item counts to the counted sync progress and converts the total into a display
 * fraction. Emissions are ignored when no sync runs or when indefinite mode owns the display.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class SyncProgressCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Int> {

    override suspend fun emit(processed: Int) {
        if (viewModel.isSyncing &&
            !viewModel.syncIndefinite
        ) {
            // Each value is an increment, not an absolute position.
            viewModel.syncCurrentProgress += processed

            // Guards against division by zero. For example, 30 of 120 gives 0.25, and an overshoot
            // such as 130 of 120 is clamped to 1.0.
            if (viewModel.syncTotalCount > 0) {
                viewModel.syncDisplayProgress =
                    (
                            viewModel.syncCurrentProgress.toFloat() /
                                    viewModel.syncTotalCount.toFloat()
                            )
                        .coerceIn(0.0f, 1.0f)
            }
        }
    }

}
