/*
 * Download-success hook that finalizes the task as succeeded for this attempt generation.
 */
package network

import network.FileTransferManager.TransferTask

internal fun FileTransferManager.finishDownload(task: TransferTask, attemptGen: Int) {
                finalizeTask(task, true, attemptGen)
        }
