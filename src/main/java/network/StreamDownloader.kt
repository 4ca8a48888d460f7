package network

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamDownloader {

    /** Returns true if [file] resolves to a location strictly below [dir]. */
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        return try {
            val base = File(dir, ".").canonicalFile.toPath()
            val target = file.canonicalFile.toPath()
            // The directory itself is rejected, so only files strictly below it pass.
            target != base && target.startsWith(base)
        } catch (e: Exception) {
            false
        }
    }

    /** Returns the total file size in bytes from the response, or null if unavailable. */
    internal fun HttpURLConnection.resolveFileSize(code: Int, resumeFrom: Long): Long? {
        return if (code == HttpURLConnection.HTTP_PARTIAL) {
            // Content-Range: bytes start-end/total
            val range = getHeaderField("Content-Range") ?: return null
            // Uses the last slash because the total follows it, e.g. "bytes 100-199/500" yields
            // 500.
            val slash = range.lastIndexOf('/')
            if (slash < 0) return null
            val total = range.substring(slash + 1)
            // An asterisk means the server does not know the total size, so progress stays at
            // zero.
            if (total == "*") null else total.toLongOrNull()
        } else {
            val len = contentLengthLong
            // A full response carries the whole body, while a resumed one counts only remaining
            // bytes; adding the offset gives the total either way.
            if (len >= 0) resumeFrom + len else null
        }
    }

    /** True when the reply carries the file body (200, or 206 for a ranged request). */
    private fun HttpURLConnection.carriesFileBody(): Boolean =
        responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL

    suspend fun downloadFile(
        token: String,
        task: FileTransferManager.TransferTask,
        storagePath: String,
        onProgress: (Float) -> Unit,
        onSuccess: suspend () -> Unit,
        onError: suspend () -> Unit,
        onFileNotFound: suspend () -> Unit,
        activeConnections: MutableSet<HttpURLConnection>? = null
    ) = withContext(Dispatchers.IO) {
        val storageDir = File(storagePath)
        var resumeFrom = task.downloadedSize
        val file = File(storageDir, task.filename)

        if (!isInsideDirectory(storageDir, file)) {
            withContext(Dispatchers.Main) { onError() }
            return@withContext
        }

        // A partial file whose length differs from the resume offset cannot be continued, so it is
        // deleted and the download starts again from zero.
        if (resumeFrom > 0 && (!file.exists() || file.length() != resumeFrom)) {
            file.delete()
            onProgress(0f)
            resumeFrom = 0
        }

        val url   = URL("${Config.BASE_URL}/stream-download/${token}")
        val conn  = (url.openConnection() as HttpURLConnection)
        try {
            activeConnections?.add(conn)
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (resumeFrom > 0) {
                conn.setRequestProperty("Range", "bytes=$resumeFrom-")
            }

            if (!conn.carriesFileBody()) {
                withContext(Dispatchers.Main) { onFileNotFound() }
                return@withContext
            }

            // A 200 reply ignored the range and carries the whole file, written from the start.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) resumeFrom = 0
            val totalFileSize = conn.resolveFileSize(conn.responseCode, resumeFrom)

            conn.inputStream.use { input ->
                val fileOutput = RandomAccessFile(file, "rw")
                fileOutput.channel.use { channel ->
                    // Drops bytes past the offset, such as those of an older, longer file.
                    channel.truncate(resumeFrom)
                    if (resumeFrom > 0) {
                        // Writes continue from the resume offset instead of overwriting the start.
                        channel.position(resumeFrom)
                    }
                    var lastProgress = 0f
                    val buff = ByteArray(Config.DOWNLOAD_BUFFER_SIZE)
                    var dataRead = input.read(buff)

                    while (dataRead != -1) {
                        fileOutput.write(buff, 0, dataRead)

                        // Uses the file length on disk, so resumed bytes count; e.g. 250 of 1000
                        // bytes gives 0.25.
                        val progress = totalFileSize?.let { size ->
                            (((file.length().toFloat() / size) * 100f) / 100f).coerceIn(0f, 1f)
                        } ?: 0f

                        // Reports only after at least one percentage point of change, limiting
                        // main-thread dispatches.
                        if (progress - lastProgress >= 0.01f) {
                            withContext(Dispatchers.Main){
                                onProgress(progress)
                            }
                            lastProgress = progress
                        }
                        dataRead = input.read(buff)
                    }
                }
            }

            withContext(Dispatchers.Main) { onSuccess() }

        } catch (e: Exception) {
            withContext(Dispatchers.Main) { onError() }
        } finally {
            // Always unregisters and disconnects, even after an early return or failure.
            activeConnections?.remove(conn)
            conn.disconnect()
        }
    }
}
