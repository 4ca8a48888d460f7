/*
 * Turns pending uploads into upload tasks for one local message and target, then queues them on
 * the client's transfer manager.
 */
package network

fun NetworkClient.uploadFilesAndCheck(uploads: List<PendingFileUpload>, msgLocalId: Long, target: String) {
    // An empty list only triggers a queue check and enqueues nothing.
    if (uploads.isEmpty()) fileTransferManager.triggerQueueCheck()
    else fileTransferManager.enqueueUploads(
        uploads.map { p ->
            FileTransferManager.TransferTask(
                FileTransferManager.TransferType.UPLOAD,
                p.data.name,
                msgLocalId,
                target = target,
                file = p.file
            )
        }
    )
}
