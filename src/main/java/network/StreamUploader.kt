/*
 * Streams one task's local file as the request body on the IO dispatcher, in chunks of 131072
 * bytes. As it goes, it stores the running byte count in task.uploadedSize and reports a 0..1
 * fraction through emitStatus at most about every 200 ms. While the upload is in use, the
 * connection sits in the optional activeConns set. The finally block removes and disconnects it on
 * every path that opened it. Coroutine cancellation is rethrown rather than reported through
 * onError.
 */
package network

import java.io.FileInputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends an upload task's file to the file service, the counterpart of downloadFileBody:
 * PUT {FILE_BASE_URL}/files/{name} with the stream token in X-File-Token and the whole file as
 * the body. A 2xx reply calls onComplete; anything else, or a failed stream, calls onError.
 */
class StreamUploader {

    suspend fun uploadFile(
        token: String,
        task: FileTransferManager.TransferTask,
        emitStatus: (Float) -> Unit,
        onComplete: suspend () -> Unit,
        onError: suspend () -> Unit,
        activeConns: MutableSet<HttpURLConnection>? = null
    ) = withContext(Dispatchers.IO) {
        val file = task.file
        // A missing or non-regular file ends the call through onError before any connection
        // exists, so finally has nothing to release.
        if (file == null || !file.isFile) {
            Log.e("StreamUL", "[${task.filename}] no local file")
            onError()
            return@withContext
        }
        var conn: HttpURLConnection? = null
        try {
            val size = file.length()
            val url = Config.fileHttpsUrl(task.filename)
            Log.d("StreamUL", "[${task.filename}] PUT $url size=$size")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 15000
                readTimeout = 45000
                setRequestProperty("X-File-Token", token)
                setRequestProperty("Content-Type", "application/octet-stream")
                // Fixed-length mode declares size up front instead of buffering the body, so
                // writing more or fewer bytes than size raises an IOException, which is handled
                // below as an error.
                setFixedLengthStreamingMode(size)
            }
            conn = connection
            activeConns?.add(connection)

            var sent = 0L
            var lastUiTime = 0L
            connection.outputStream.use { out ->
                FileInputStream(file).use { input ->
                    val buf = ByteArray(131072)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        sent += n
                        task.uploadedSize = sent
                        val now = System.currentTimeMillis()
                        // lastUiTime starts at 0, so the first chunk always reports; for a
                        // 1,000,000-byte file that is 131072 / 1000000 ≈ 0.131.
                        if (now - lastUiTime > 200L) {
                            lastUiTime = now
                            emitStatus(if (size > 0) sent.toFloat() / size else 1f)
                        }
                    }
                }
            }
            // Reading responseCode here, after the output stream is closed, completes the request
            // and waits for the server's reply.
            val code = connection.responseCode
            if (code in 200..299) {
                Log.d("StreamUL", "[${task.filename}] Upload OK")
                emitStatus(1f)
                onComplete()
            } else {
                Log.e("StreamUL", "[${task.filename}] Unexpected HTTP $code")
                onError()
            }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine's cancellation propagates instead of being turned into an
            // onError call.
            throw e
        } catch (e: Exception) {
            Log.e("StreamUL", "[${task.filename}] UL Error: ${e.message}")
            onError()
        } finally {
            conn?.let { c ->
                activeConns?.remove(c)
                // Errors from disconnect are swallowed so cleanup cannot replace the outcome
                // already delivered.
                try { c.disconnect() } catch (_: Exception) {}
            }
        }
    }
}
