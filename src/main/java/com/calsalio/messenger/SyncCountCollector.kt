/*
 * Updates the view model's sync progress state from a stream of counts. The indefinite-mode
 * animation runs as a job launched on the supplied scope and stored in syncDecelJob. Later
 * emissions here, and SyncOnlineCollector, cancel it through that field. SyncProgressCollector
 * advances progress only when syncIndefinite is false, so the flag set here decides which code
 * writes syncDisplayProgress.
 */
package com.calsalio.messenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import network.NetworkClient
import kotlin.math.exp

internal class SyncCountCollector(
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope
) : FlowCollector<Long> {

    /**
     * Sign of the count picks the mode: positive starts counted sync, negative starts indefinite
     * sync, zero ends it.
     */
    override suspend fun emit(count: Long) {
        when {
            // ❗ Начало синка
            count > 0 -> {

                // Stops any running indefinite animation so it no longer overwrites
                // syncDisplayProgress during counted progress.
                viewModel.syncDecelJob?.cancel()
                viewModel.syncIndefinite = false

                viewModel.isSyncing = true
                // The total is the denominator for SyncProgressCollector's fraction, and progress
                // restarts from zero.
                viewModel.syncTotalCount = count
                viewModel.syncCurrentProgress = 0

                viewModel.syncDisplayProgress = 0.0f
            }

            // ❗ Неопределённый режим
            count < 0 -> {

                viewModel.syncIndefinite = true
                viewModel.isSyncing = true
                viewModel.syncTotalCount = 0
                viewModel.syncCurrentProgress = 0
                viewModel.syncDisplayProgress = 0.0f

                // Cancelling the previous job first means a repeated negative count restarts the
                // clock instead of leaving two loops writing progress.
                viewModel.syncDecelJob?.cancel()

                viewModel.syncDecelJob = scope.launch {

                    // t0 marks the start of this indefinite phase; elapsed time below is measured
                    // from it.
                    val t0 = System.currentTimeMillis()
                    val tauSec = 8.0

                    // Прогресс замедляется и асимптотически стремится к 1, но не выше 0.92
                    while (isActive && viewModel.syncIndefinite) {

                        val t =
                            (System.currentTimeMillis() - t0) / 1000.0

                        // The curve 1 - e^(-t/8) gives about 0.63 at 8 s and 0.86 at 16 s. It hits
                        // the 0.92 cap after about 20.2 s, where 8·ln(1/0.08) ≈ 20.2.
                        viewModel.syncDisplayProgress =
                            (1.0 - exp(-t / tauSec))
                                .toFloat()
                                .coerceAtMost(0.92f)

                        // Updates about 20 times a second. delay is also a cancellation point, so
                        // cancel() ends the loop here, as does clearing syncIndefinite.
                        delay(50)
                    }
                }
            }

            // ❗ 0 = конец
            else -> {

                // Stops the indefinite animation so it cannot overwrite the final value set below.
                viewModel.syncDecelJob?.cancel()

                // The bar jumps to full only if a sync was showing, so a zero while idle does not
                // flash a full bar.
                if (viewModel.isSyncing) {
                    viewModel.syncDisplayProgress = 1.0f
                }

                viewModel.syncIndefinite = false

                // Keeps the full bar visible for half a second before resetting.
                delay(500)

                // NetworkClient.syncEvent is re-read after the pause. If it has changed from zero,
                // the reset is skipped and the current state is kept.
                if (NetworkClient.syncEvent.value == 0L) {

                    viewModel.isSyncing = false
                    viewModel.syncDisplayProgress = 0.0f
                    viewModel.syncCurrentProgress = 0
                    viewModel.syncTotalCount = 0
                }
            }
        }
    }
}
