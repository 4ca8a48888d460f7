/*
 * Downloads one file over HTTPS into a ".part" file under storagePath, resuming from the existing
 * part's length through a Range request. The HTTP response code picks the outcome: 200 and 206
 * stream the body to disk, 404 and a missing size delete the part and call onFileNotFound, and the
 * other codes call onError. While streaming, task.downloadedSize follows the bytes written and
 * onProgress gets a 0–1 fraction. The connection sits in activeConnections for the length of the
 * call and is removed and disconnected in the final cleanup. Coroutine cancellation is rethrown,
 * while any other exception keeps the part file and reports onError.
 */
package network

import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

suspend fun StreamDownloader.downloadFileBody(
    storagePath: String,
    task: FileTransferManager.TransferTask,
    activeConnections: MutableSet<HttpURLConnection>? = null,
    onFileNotFound: suspend () -> Unit,
    onError: suspend () -> Unit,
    onProgress: (Float) -> Unit,
    onSuccess: suspend () -> Unit,
    token: String
) {
    val partFile = File(storagePath, task.filename + ".part")
    var conn: HttpURLConnection? = null

    try {
        // The resume offset is the part file's current length, so a 3000-byte part sends
        // "bytes=3000-" and an absent part sends no Range header.
        var resumeFrom = if (partFile.exists()) partFile.length() else 0L
        task.downloadedSize = resumeFrom

        val url = Config.fileHttpsUrl(task.filename)
        Log.d("StreamDL", "[${task.filename}] HTTPS GET $url offset=$resumeFrom")

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 45000
            setRequestProperty("X-File-Token", token)
            if (resumeFrom > 0L) {
                setRequestProperty("Range", "bytes=$resumeFrom-")
            }
        }
        conn = connection
        // The connection is registered before responseCode blocks, so it is already in the set
        // while the request is waiting.
        activeConnections?.add(connection)

        val code = connection.responseCode
        when (code) {
            HttpURLConnection.HTTP_OK,
            HttpURLConnection.HTTP_PARTIAL -> {
                // A 200 reply to a ranged request carries the whole body from byte 0, and
                // appending it would duplicate the first resumeFrom bytes. Resetting resumeFrom to
                // 0 here also makes the stream below overwrite the file instead of appending.
                if (code == HttpURLConnection.HTTP_OK && resumeFrom > 0L) {
                    Log.w("StreamDL", "[${task.filename}] Server ignored Range — rewrite from 0")
                    partFile.delete()
                    resumeFrom = 0L
                    task.downloadedSize = 0L
                }

                val fileSize = connection.resolveFileSize(code, resumeFrom)

                if (fileSize == null || fileSize <= 0L) {
                    Log.w("StreamDL", "[${task.filename}] Missing/invalid size")
                    partFile.delete()
                    task.downloadedSize = 0L
                    onFileNotFound()
                    return
                }

                // A part longer than the remote file cannot be a prefix of it, so it is discarded
                // and the next attempt starts from zero.
                if (resumeFrom > fileSize) {
                    Log.w("StreamDL", "[${task.filename}] part larger than remote — reset")
                    partFile.delete()
                    task.downloadedSize = 0L
                    onError()
                    return
                }

                Log.d("StreamDL", "[${task.filename}] size=$fileSize resume=$resumeFrom code=$code")

                var totalRead = resumeFrom
                var lastUiTime = 0L
                var interrupted = false

                val input = connection.getInputStream()
                val fos = BufferedOutputStream(
                    FileOutputStream(partFile, resumeFrom > 0L),
                    Config.DOWNLOAD_BUFFER_SIZE
                )
                val chunkBuf = ByteArray(Config.DOWNLOAD_BUFFER_SIZE)
                try {
                    while (totalRead < fileSize) {
                        val remaining = fileSize - totalRead
                        // toRead is capped at the remaining byte count, so the loop never writes
                        // past fileSize. With 100 bytes left and a larger buffer, it asks for at
                        // most 100.
                        val toRead = kotlin.math.min(remaining, chunkBuf.size.toLong()).toInt()
                        val n = input.read(chunkBuf, 0, toRead)
                        // End of stream before fileSize is treated as an interruption, and the
                        // part is kept so a later call can resume from its length.
                        if (n <= 0) {
                            Log.e("StreamDL", "[${task.filename}] Stream interrupted at $totalRead/$fileSize (keep .part)")
                            interrupted = true
                            break
                        }
                        fos.write(chunkBuf, 0, n)
                        totalRead += n
                        task.downloadedSize = totalRead
                        val now = System.currentTimeMillis()
                        // lastUiTime starts at 0, so the first chunk always reports, and later
                        // reports come at most once per 200 ms.
                        if (now - lastUiTime > 200L) {
                            lastUiTime = now
                            onProgress(totalRead.toFloat() / fileSize)
                        }
                    }
                } finally {
                    // Flush errors are swallowed so both streams are still closed.
                    try { fos.flush() } catch (_: Exception) {}
                    fos.close()
                    try { input.close() } catch (_: Exception) {}
                }

                if (!interrupted && totalRead >= fileSize) {
                    Log.d("StreamDL", "[${task.filename}] Download OK")
                    task.downloadedSize = fileSize
                    onSuccess()
                } else {
                    // Progress is taken from the file on disk, which is where the next resume will
                    // start.
                    task.downloadedSize = partFile.length()
                    onError()
                }
            }
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                Log.e("StreamDL", "[${task.filename}] Auth failed ($code)")
                onError()
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                Log.w("StreamDL", "[${task.filename}] 404 Not Found")
                partFile.delete()
                task.downloadedSize = 0L
                onFileNotFound()
            }
            // 416 means the requested offset is beyond what the server can serve, so the part is
            // deleted to force a fresh start.
            416 -> {
                Log.w("StreamDL", "[${task.filename}] Range not satisfiable — reset .part")
                partFile.delete()
                task.downloadedSize = 0L
                onError()
            }
            else -> {
                Log.e("StreamDL", "[${task.filename}] Unexpected HTTP $code")
                onError()
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported through onError.
        throw e
    } catch (e: Exception) {
        Log.e("StreamDL", "[${task.filename}] DL Error: ${e.message}")
        // A partial file left by a failed read still counts as downloaded progress.
        if (partFile.exists()) task.downloadedSize = partFile.length()
        onError()
    } finally {
        // The cleanup runs on every exit path, including the early returns and cancellation.
        conn?.let { c ->
            activeConnections?.remove(c)
            try { c.disconnect() } catch (_: Exception) {}
        }
    }
}
