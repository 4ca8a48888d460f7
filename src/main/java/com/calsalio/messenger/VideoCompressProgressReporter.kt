/*
 * Passes one video's compression progress, with the shared mutex and last-reported percent,
 * straight to the view model's progress reporter.
 */
package com.calsalio.messenger

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

class VideoCompressProgressReporter(
    private val index: Int,
    private val progress: Float,
    private val totalCount: Int,
    private val progressMutex: Mutex,
    private val lastReportedPercent: Ref.IntRef,
    private val viewModel: MainViewModel,
    private val realLocalId: Long
) {
    suspend fun execute() {
        // The argument order differs from the constructor: totalCount comes before progress.
        viewModel.reportCompressProgress(
            index, totalCount, progress, progressMutex, lastReportedPercent, realLocalId
        )
    }
}
