/*
 * Download-failure hook that passes the task and attempt generation to handleTransferError.
 */
package network

import network.FileTransferManager.TransferTask

internal fun FileTransferManager.failDownload(task: TransferTask, attemptGen: Int) {
                handleTransferError(task, attemptGen)
        }
