/*
 * Uploads one transfer task's file with a new StreamUploader that shares the manager's active HTTP
 * connection set, reporting completion or failure back to the manager.
 */
package network

// ─── Upload with token ──────────────────────
suspend fun FileTransferManager.uploadWithToken(
    token: String,
    task: FileTransferManager.TransferTask,
    attemptGen: Int
) {
    val uploader = StreamUploader()
    // Status updates are dropped; success finalizes the task with true, and errors go to
    // handleTransferError.
    uploader.uploadFile(
        token = token,
        task = task,
        emitStatus = { },
        onComplete = { finalizeTask(task, true, attemptGen) },
        onError = { handleTransferError(task, attemptGen) },
        activeConns = activeHttpConns
    )
}
