/*
 * Manages the uploads folder under the user's home directory and the attachment files stored in
 * it. initDirs or wipeUploadsDir must run first, because they set GlobalState.uploadsDir;
 * deleteMessageFiles silently does nothing while it is null. A message's file names come from its
 * attachment path, its text or its parsed complex payload, and deletion first asks the database
 * which of those names it still reports as referenced. The other helpers make video thumbnails,
 * classify files by extension or MIME type and format sizes.
 */
package utils

import data.AppDatabase
import data.MEDIA_MSG_TYPES
import data.MessageEntity
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import network.GlobalState
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter

/**
 * SupervisorJob keeps one failed background deletion from cancelling the others launched on this
 * scope.
 */
val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

fun initDirs() {
    val dir = File(System.getProperty("user.home"), ".fury_messenger/uploads")
    dir.mkdirs()
    GlobalState.uploadsDir = dir
}

fun wipeUploadsDir() {
    val dir = File(System.getProperty("user.home"), ".fury_messenger/uploads")
    // Only the folder's contents are removed, and mkdirs recreates the folder if it was missing.
    if (dir.exists()) dir.listFiles()?.forEach { it.deleteRecursively() }
    dir.mkdirs()
    GlobalState.uploadsDir = dir
}

fun generateThumbnail(videoFile: File, outputFile: File): Boolean {
    // An existing output file counts as success, so later calls reuse the thumbnail without
    // opening the video.
    if (outputFile.exists()) return true
    if (!videoFile.exists() || videoFile.length() == 0L) {
        println("File does not exist or is empty: ${videoFile.absolutePath}")
        return false
    }

    val grabber = FFmpegFrameGrabber(videoFile.absolutePath)
    try {
        grabber.start()
        val duration = grabber.lengthInTime
        val frameCount = grabber.lengthInVideoFrames
        // Returning here still runs the finally block, so the grabber is stopped and released.
        if (frameCount <= 0) return false

        // Take the frame at one second, or the fifth frame for shorter clips
        if (duration > 1_000_000) grabber.timestamp = 1_000_000
        else if (frameCount > 5) grabber.frameNumber = 5

        val frame = grabber.grabImage()
        if (frame != null) {
            val converter = Java2DFrameConverter()
            val bi = converter.convert(frame)
            outputFile.parentFile?.mkdirs()
            ImageIO.write(bi, "jpg", outputFile)
            return true
        }
        return false
    } catch (e: Exception) {
        println("Error generating thumbnail for ${videoFile.name}: ${e.message}")
        return false
    } finally {
        // Errors during cleanup are ignored so they cannot replace the result already returned.
        try { grabber.stop(); grabber.release() } catch (e: Exception) {}
    }
}

fun deleteMessageFiles(msg: MessageEntity, extraExcludeIds: Collection<Long> = emptySet()) {
    scope.launch(Dispatchers.IO) {
        try {
            val dir = GlobalState.uploadsDir ?: return@launch
            val filesToDelete = mutableListOf<File>()

            // A complex message can own several files, all listed in its JSON payload, while other
            // types own at most one.
            if (msg.msgType == "complex") {
                val payload = PayloadHelper.fromJson(msg.text)
                payload?.files?.forEach { f -> filesToDelete.add(File(dir, f.name)) }
            } else if (!msg.attachPath.isNullOrEmpty() && !isMediaStatusTag(msg.attachPath)) {
                val f = File(dir, msg.attachPath)
                if (f.isAbsolute) filesToDelete.add(f) else filesToDelete.add(File(dir, msg.attachPath))
            } else if (msg.msgType in MEDIA_MSG_TYPES) {
                filesToDelete.add(File(dir, msg.text))
            }

            // Canonical paths are compared, so a name like ../x that resolves outside the uploads
            // folder, or the folder itself, is dropped before anything is deleted.
            filesToDelete.retainAll { isInsideDir(dir, it) }

            val dao = AppDatabase.getDatabase().dao()
            // Names returned here stay on disk; the message's own localId is passed together with
            // the caller's extra ids as the ids to exclude.
            val stillReferenced = dao.filenamesStillReferenced(
                filesToDelete.map { it.name },
                extraExcludeIds + msg.localId
            )

            for (file in filesToDelete) {
                if (file.name !in stillReferenced) {
                    if (file.exists()) file.delete()
                    // A leftover .part file with the same name is removed as well.
                    val partFile = File(file.parent, "${file.name}.part")
                    if (partFile.exists()) partFile.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

private fun isInsideDir(dir: File, file: File): Boolean {
    return try {
        val base = dir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        target != base && target.startsWith(base)
    } catch (e: Exception) {
        false
    }
}

fun isMediaStatusTag(path: String?): Boolean {
    if (path.isNullOrEmpty()) return false
    return path == "ALL_LOADED" ||
            path.startsWith("ERR") ||
            path.startsWith("DOWNLOADING") ||
            path.startsWith("COMPRESSING")
}

fun messageOwnsAttachment(msg: MessageEntity, filename: String): Boolean {
    val base = File(filename).name
    // Both sides are cut to base names, so a full path matches a stored bare name.
    return extractFileNamesFromMessage(msg).any { File(it).name == base }
}

fun extractFileNamesFromMessage(msg: MessageEntity): List<String> {
    return when (msg.msgType) {
        in MEDIA_MSG_TYPES -> {
            // While attachPath holds a status tag such as DOWNLOADING, the name is taken from text
            // instead.
            val raw = if (msg.attachPath.isNullOrBlank() || isMediaStatusTag(msg.attachPath)) msg.text
            else msg.attachPath
            // Only the base name is kept, so "/a/b/c.jpg" becomes "c.jpg".
            if (raw.isNullOrBlank()) emptyList() else listOf(File(raw).name)
        }
        "complex" -> PayloadHelper.fromJson(msg.text)?.files?.map { it.name } ?: emptyList()
        else -> emptyList()
    }
}

fun getMimeType(file: File): String {
    return try { Files.probeContentType(file.toPath()) ?: "application/octet-stream" } catch(e:Exception){ "application/octet-stream" }
}

fun getFileTypeFromExt(ext: String) = when(ext.lowercase()) {
    "jpg", "jpeg", "png", "gif", "webp" -> "image"
    "mp4", "mkv", "avi", "mov", "webm" -> "video"
    "mp3", "wav", "ogg", "m4a", "flac", "opus" -> "voice"
    else -> "file"
}

/**
 * A path with no dot gives an empty extension and is treated as a plain file.
 */
fun isVideoPath(path: String) = getFileTypeFromExt(path.substringAfterLast('.', "")) == "video"

fun humanFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    // Integer division truncates, so 1536 bytes gives "1 KB" and 1572864 gives "1 MB".
    bytes < 1048576 -> "${bytes/1024} KB"
    bytes < 1073741824 -> "${bytes/1048576} MB"
    else -> "${bytes/1073741824} GB"
}
