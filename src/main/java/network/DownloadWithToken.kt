/*
 * Downloads one transfer task's file body with a new StreamDownloader and routes each outcome back
 * to the manager, always passing the same task and attemptGen.
 */
package network

// ─── Download a file with its transfer token ──────────────
suspend fun FileTransferManager.downloadWithToken(
    token: String,
    task: FileTransferManager.TransferTask,
    attemptGen: Int
) {
    val downloader = StreamDownloader()
    // Progress is ignored; a missing file, an error and success each call a separate manager
    // handler.
    downloader.downloadFileBody(
        storagePath = storagePath,
        task = task,
        activeConnections = activeHttpConns,
        onFileNotFound = { missingFileDownload(task, attemptGen) },
        onError = { failDownload(task, attemptGen) },
        onProgress = { },
        onSuccess = { finishDownload(task, attemptGen) },
        token = token
    )
}
