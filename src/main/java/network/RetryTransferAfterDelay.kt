/*
 * Waits a back-off delay, then requeues the task if it is still waiting to retry.
 */
package network

import kotlinx.coroutines.delay
import network.FileTransferManager.TransferState
import network.FileTransferManager.TransferTask

internal suspend fun FileTransferManager.retryTransferAfterDelay(task: TransferTask, attemptGen: Int) {
        // Linear back-off capped at five minutes: a retryCount of 3 waits 15000 ms, and 60 or more
        // waits 300000 ms.
        val delayMs = minOf(300_000L, 5000L * task.retryCount)
        delay(delayMs)

        // A newer attempt or a state change during the delay cancels this requeue.
        if (!isCurrentAttempt(task, attemptGen)) return
        if (task.state == TransferState.RETRY_WAIT) {
            task.state = TransferState.PENDING
            processQueue(task.type)
        }
}
