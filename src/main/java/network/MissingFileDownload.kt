/*
 * Missing-file hook that passes the task and attempt generation to handleFileNotFound.
 */
package network

import network.FileTransferManager.TransferTask

internal fun FileTransferManager.missingFileDownload(task: TransferTask, attemptGen: Int) {
                handleFileNotFound(task, attemptGen)
        }
