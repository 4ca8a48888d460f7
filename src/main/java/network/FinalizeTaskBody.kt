/*
 * Settles a finished transfer's stored state: uploads update attachment state and re-check the
 * outgoing queue, downloads update each listening message, and either way onComplete receives the
 * outcome.
 */
package network

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.FileTransferManager.TransferTask
import network.FileTransferManager.TransferType

/**
 * Runs the database and callback side of finishing a transfer. An exception is logged and ends
 * the task as failed for onComplete; cancellation is passed on.
 */
internal suspend fun FileTransferManager.finalizeTaskBody(
        scope: CoroutineScope,
        task: TransferTask,
        success: Boolean
) {
        try {
            if (task.type == TransferType.UPLOAD) {
                if (success) {
                    // Only a positive localId refers to a stored message; other values skip the
                    // message updates.
                    if (task.localId > 0) {
                        // Attachments are marked loaded only after the last pending upload for
                        // this message has finished.
                        if (!hasPendingUploadsForMessage(task.localId)) {
                            markUploadAttachmentsLoaded(task.localId)
                        }
                    }
                    checkOutgoingQueue()
                } else {

                    if (task.localId > 0) {
                        dao.markAsSent(task.localId, 0, 5)
                    }
                }
                task.onComplete?.invoke(success)
            } else {
                // One download can serve several messages, so each localId in listeners gets its
                // own success or error update.
                task.listeners.forEach { localId ->
                    if (success) {
                        updateMessageOnDownloadSuccess(localId)
                    } else {
                        updateMessageOnDownloadError(localId, task.filename)
                    }
                }
                task.onComplete?.invoke(success)
                // The progress refresh is launched on the main dispatcher without waiting for it.
                scope.launch(Dispatchers.Main) { updateUIProgressState() }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            println("FTM: finalize DB ex ${task.filename} ${e::class.simpleName}: ${e.message}")
            task.onComplete?.invoke(false)
        }
}
