package network

// ─── Download a file with its transfer token ──────────────
suspend fun FileTransferManager.downloadWithToken(
    token: String,
    task: FileTransferManager.TransferTask,
    attemptGen: Int
) {
    // Completion and cancel both finalize the task with this attempt's generation; success passes
    // true and cancel passes false, while errors go to the retry handler.
    val downloader = StreamDownloader()
    downloader.downloadFile(
        token = token,
        task = task,
        storageDir = storagePath,
        emitStatus = { },
        onComplete = { finalizeTask(task, true, attemptGen) },
        onError = { handleTransferError(task, attemptGen) },
        onCancel = { finalizeTask(task, false, attemptGen) },
        activeConns = activeHttpConns
    )
}
