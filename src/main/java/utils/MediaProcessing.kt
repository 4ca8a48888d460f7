/*
 * Classifies, gates and shrinks media before sending. determineFileType yields a kind string, and
 * groupMediaBlockMessage checks that kind against a group's permissions. The compress functions
 * re-encode images as JPEG and videos as H.264 MP4, reporting progress from 0 to 1, and
 * shouldCompressVideo decides by size and estimated bitrate whether a video is re-encoded. Each
 * function catches its own exceptions and returns false or null instead of throwing.
 */
package utils

import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import network.GlobalState
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

/**
 * Longest side in pixels an avatar may keep; larger images are scaled down to it.
 */
private const val AVATAR_MAX_DIMENSION = 512
const val VIDEO_TARGET_VIDEO_BITRATE_BPS = 1_500_000
/**
 * Videos at or below 10 MiB are never recompressed.
 */
const val VIDEO_SKIP_SIZE_BYTES = 10L * 1024 * 1024

/**
 * Returns "image", "video", "voice" or "file"; the content-type probe wins, and the extension is
 * used only when the probe fails or reports another family.
 */
fun determineFileType(file: File): String {
    val mimeType = try {
        Files.probeContentType(file.toPath())
    } catch (e: Exception) { null }
    if (mimeType != null) {
        when {
            mimeType.startsWith("image/") -> return "image"
            mimeType.startsWith("video/") -> return "video"
            mimeType.startsWith("audio/") -> return "voice"
        }
    }
    return when (file.extension.lowercase()) {
        "mp4", "mov", "avi", "mkv" -> "video"
        "jpg", "jpeg", "png", "gif", "webp" -> "image"
        "mp3", "wav", "ogg", "m4a", "flac", "opus" -> "voice"
        else -> "file"
    }
}

fun groupMediaBlockMessage(
    fileType: String,
    isGroup: Boolean,
    allowVoice: Boolean,
    allowImage: Boolean,
    allowVideo: Boolean
): String? {
    // Outside groups nothing is blocked; any other kind, such as "file", is blocked only when both
    // photos and videos are off.
    if (!isGroup) return null
    val imageVideoOff = !allowImage && !allowVideo
    return when (fileType) {
        "image" -> if (!allowImage) "Фото запрещены в этой группе" else null
        "video" -> if (!allowVideo) "Видео запрещены в этой группе" else null
        "voice" -> if (!allowVoice) "Голосовые сообщения запрещены в этой группе" else null
        else -> if (imageVideoOff) "Медиафайлы запрещены в этой группе" else null
    }
}

/** Вложения в группе полностью недоступны, если запрещены и фото, и видео. */
fun isGroupAttachFullyBlocked(isGroup: Boolean, allowImage: Boolean, allowVideo: Boolean): Boolean =
    isGroup && !allowImage && !allowVideo

fun compressImage(
    inputFile: File,
    outputFile: File,
    maxWidth: Int = 1280,
    onProgress: (Float) -> Unit = {}
): Boolean {
    try {
        println("Compressing image $inputFile to $outputFile")
        onProgress(0.1f)
        val originalImage = ImageIO.read(inputFile) ?: return false

        val width = originalImage.width
        val height = originalImage.height

        // Images no wider than maxWidth are copied byte for byte, so they keep their original
        // format instead of becoming JPEG.
        if (width <= maxWidth) {
            inputFile.copyTo(outputFile, overwrite = true)
            onProgress(1f)
            return true
        }

        // Height keeps the aspect ratio: 4000x3000 with maxWidth 1280 gives ratio 0.32 and
        // 1280x960.
        val ratio = maxWidth.toDouble() / width
        val newWidth = maxWidth
        val newHeight = (height * ratio).toInt()

        val resizedImage = BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB)
        val graphics = resizedImage.createGraphics()
        graphics.drawImage(originalImage, 0, 0, newWidth, newHeight, null)
        graphics.dispose()

        ImageIO.write(resizedImage, "jpg", outputFile)
        println("Compressing image complete!")
        onProgress(1f)
        return true
    } catch (e: Exception) {
        println("ERR Image Compress")
        println(e.stackTrace)
        return false
    }
}

fun processAvatarImage(inputFile: File, namePrefix: String): File? {
    return try {
        val dir = GlobalState.uploadsDir ?: return null
        // Anything but ASCII letters, digits and underscore becomes an underscore, so "ab c!"
        // gives "ab_c_"; at most 40 characters are kept and an empty prefix becomes "user". The
        // millisecond timestamp keeps repeated uploads from sharing a name.
        val safe = namePrefix.replace(Regex("[^a-zA-Z0-9_]"), "_").take(40).ifEmpty { "user" }
        val outputFile = File(dir, "ava_${safe}_${System.currentTimeMillis()}.jpg")
        val originalImage = ImageIO.read(inputFile) ?: return null
        val maxSide = maxOf(originalImage.width, originalImage.height)
        // The longer side is scaled to 512: 2048x1024 gives ratio 0.25 and 512x256;
        // coerceAtLeast(1) keeps a very thin image from getting a zero side.
        val resultImage = if (maxSide > AVATAR_MAX_DIMENSION) {
            val ratio = AVATAR_MAX_DIMENSION.toDouble() / maxSide
            val newWidth = (originalImage.width * ratio).toInt().coerceAtLeast(1)
            val newHeight = (originalImage.height * ratio).toInt().coerceAtLeast(1)
            val resized = BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB)
            val g = resized.createGraphics()
            g.drawImage(originalImage, 0, 0, newWidth, newHeight, null)
            g.dispose()
            resized
        } else {
            // Small images of another pixel type, such as ones with alpha, are redrawn into RGB
            // before the JPEG write.
            if (originalImage.type == BufferedImage.TYPE_INT_RGB) {
                originalImage
            } else {
                val rgb = BufferedImage(originalImage.width, originalImage.height, BufferedImage.TYPE_INT_RGB)
                val g = rgb.createGraphics()
                g.drawImage(originalImage, 0, 0, null)
                g.dispose()
                rgb
            }
        }
        ImageIO.write(resultImage, "jpg", outputFile)
        outputFile
    } catch (e: Exception) {
        println("ERR processAvatarImage: ${e.message}")
        null
    }
}

/** Оценка видеобитрейта по метаданным либо по размеру файла и длительности. */
fun probeVideoBitrateBps(inputFile: File): Int? {
    var grabber: FFmpegFrameGrabber? = null
    return try {
        grabber = FFmpegFrameGrabber(inputFile)
        grabber.start()
        val bitrate = grabber.videoBitrate
        when {
            bitrate > 0 -> bitrate
            else -> {
                // Without a reported video bitrate, it is estimated from total file size, audio
                // included, over duration in microseconds: 50,000,000 bytes over 100 s gives
                // 4,000,000 bps.
                val durationUs = grabber.lengthInTime
                if (durationUs > 0L) {
                    val fileBytes = inputFile.length()
                    if (fileBytes > 0L) (fileBytes * 8L * 1_000_000L / durationUs).toInt() else null
                } else null
            }
        }
    } catch (e: Exception) {
        println("probeVideoBitrate failed: ${e.message}")
        null
    } finally {
        try {
            grabber?.stop()
            grabber?.release()
        } catch (_: Exception) {}
    }
}

/**
 * Small files are skipped without being opened; an unknown bitrate counts as worth compressing,
 * otherwise compression runs only at or above the 1.5 Mbps target.
 */
fun shouldCompressVideo(inputFile: File): Boolean {
    if (inputFile.length() <= VIDEO_SKIP_SIZE_BYTES) return false
    val bitrate = probeVideoBitrateBps(inputFile) ?: return true
    return bitrate >= VIDEO_TARGET_VIDEO_BITRATE_BPS
}

fun compressVideo(
    inputFile: File,
    outputFile: File,
    maxWidth: Int = 1280,
    onProgress: (Float) -> Unit = {}
): Boolean {
    var grabber: FFmpegFrameGrabber? = null
    var recorder: FFmpegFrameRecorder? = null
    return try {
        println("Compressing video $inputFile to $outputFile")
        grabber = FFmpegFrameGrabber(inputFile)
        grabber.start()

        val originalWidth = grabber.imageWidth
        val originalHeight = grabber.imageHeight

        val targetWidth: Int
        val targetHeight: Int
        // Only wider videos are scaled; the height is rounded up to even because H.264 4:2:0 needs
        // even dimensions, so 1900x1000 at 1280 gives 673.68, truncated to 673, then 674.
        if (originalWidth > maxWidth) {
            val ratio = maxWidth.toDouble() / originalWidth
            targetWidth = maxWidth
            targetHeight = (originalHeight * ratio).toInt().let { if (it % 2 == 0) it else it + 1 }
        } else {
            targetWidth = originalWidth
            targetHeight = originalHeight
        }

        recorder = FFmpegFrameRecorder(
            outputFile,
            targetWidth,
            targetHeight,
            grabber.audioChannels
        )
        recorder.videoCodec = avcodec.AV_CODEC_ID_H264
        recorder.format = "mp4"
        recorder.frameRate = grabber.frameRate
        // Ограничиваем битрейт видео
        recorder.videoBitrate = VIDEO_TARGET_VIDEO_BITRATE_BPS
        // Audio is re-encoded as 128 kbps AAC at the source sample rate only when the source has
        // audio channels.
        if (grabber.audioChannels > 0) {
            recorder.audioCodec = avcodec.AV_CODEC_ID_AAC
            recorder.audioBitrate = 128_000
            recorder.sampleRate = grabber.sampleRate
        }

        recorder.start()

        // At least 1 µs so the percentage never divides by zero.
        val durationUs = grabber.lengthInTime.coerceAtLeast(1L)
        var lastReportedPercent = -1
        onProgress(0f)

        var frame: Frame? = grabber.grab()
        while (frame != null) {
            recorder.record(frame)
            val ts = frame.timestamp
            if (ts > 0L) {
                // Capped at 99% until the loop ends and reported only when it rises: a frame at 30
                // s of 120 s reports 0.25.
                val percent = ((ts.toDouble() / durationUs) * 100).toInt().coerceIn(0, 99)
                if (percent > lastReportedPercent) {
                    lastReportedPercent = percent
                    onProgress(percent / 100f)
                }
            }
            frame = grabber.grab()
        }

        onProgress(1f)
        println("Compressing video complete!")
        true
    } catch (e: Exception) {
        println("Compressing error.")
        e.printStackTrace()
        false
    } finally {
        // The recorder is stopped before the grabber, each in its own try, so a failure closing
        // one still lets the other be released.
        try {
            recorder?.stop()
            recorder?.release()
        } catch (_: Exception) {}
        try {
            grabber?.stop()
            grabber?.release()
        } catch (_: Exception) {}
    }
}
