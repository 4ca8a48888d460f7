// Stand-in for io.github.kdroidfilter:composemediaplayer, which no registry here serves: a local
// file player that decodes with JavaCV's FFmpegFrameGrabber on its own thread, publishes each
// picture as an ImageBitmap and plays the sound through PlatformAudio when a speaker opens.
package io.github.kdroidfilter.composemediaplayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import platform.PlatformAudio

/**
 * Unlike the library's player state, this stub has no volume or loop setting: the sound plays at
 * the speaker line's own level, and at the end of the file playback stops and onPlaybackEnded is
 * called.
 */
class VideoPlayerState {
    var hasMedia by mutableStateOf(false); private set
    var isLoading by mutableStateOf(false); private set
    var isPlaying by mutableStateOf(false); private set
    var error by mutableStateOf<VideoPlayerError?>(null); private set
    /** Position on a 0..1000 scale. */
    var sliderPos by mutableStateOf(0f)
    var positionText by mutableStateOf("00:00"); private set
    var durationText by mutableStateOf("00:00"); private set
    /** The last decoded picture, drawn by [VideoPlayerSurface]. */
    internal var frame by mutableStateOf<ImageBitmap?>(null); private set

    /** Called once from the decoding thread when playback reaches the end. */
    var onPlaybackEnded: (() -> Unit)? = null

    private var uri: String? = null
    @Volatile private var generation = 0
    @Volatile private var paused = false
    @Volatile private var seekUs: Long? = null
    @Volatile private var lengthUs = 0L
    @Volatile private var running = false
    private val buffers = arrayOf(Bitmap(), Bitmap())
    private var flip = 0

    /** Opens a local file path without blocking; decoding runs on its own thread. */
    fun openUri(uri: String, initializeplayerState: InitialPlayerState) {
        this.uri = uri
        seekUs = null
        start(initializeplayerState == InitialPlayerState.PAUSE)
    }

    fun play() {
        if (running) { paused = false; isPlaying = true } else if (uri != null) start(false)
    }

    fun pause() {
        paused = true
        isPlaying = false
    }

    /** Stops decoding, frees the decoder and goes back to the start. */
    fun stop() {
        generation++
        running = false
        isPlaying = false
        hasMedia = false
        isLoading = false
        sliderPos = 0f
        positionText = format(0)
    }

    fun seekTo(value: Float) {
        if (lengthUs > 0) seekUs = (value.coerceIn(0f, 1000f) / 1000f * lengthUs).toLong()
        sliderPos = value
    }

    internal fun dispose() {
        stop()
        onPlaybackEnded = null
        frame = null
    }

    private fun start(startPaused: Boolean) {
        val gen = ++generation
        val path = uri ?: return
        paused = startPaused
        error = null
        isLoading = true
        running = true
        thread(isDaemon = true, name = "video-player") { decode(path, gen) }
    }

    private fun decode(path: String, gen: Int) {
        val grabber = FFmpegFrameGrabber(path)
        var line: SourceDataLine? = null
        var ended = false
        try {
            grabber.pixelFormat = avutil.AV_PIX_FMT_BGRA
            grabber.sampleFormat = avutil.AV_SAMPLE_FMT_S16
            try {
                grabber.start()
            } catch (e: Exception) {
                error = VideoPlayerError.SourceError(e.message ?: path)
                return
            }
            lengthUs = grabber.lengthInTime
            durationText = format(lengthUs)
            if (grabber.audioChannels > 0) {
                // If no speaker line can be opened, the failure is swallowed and the file plays
                // without sound. No error is set, so this stub stays silent where the library
                // would play the audio track.
                line = runCatching { PlatformAudio.current.openSpeaker(AudioFormat(grabber.sampleRate.toFloat(), 16, grabber.audioChannels, true, false)) }.getOrNull()
                line?.start()
            }
            hasMedia = true
            isLoading = false
            isPlaying = !paused
            var clockUs = 0L
            var clockNanos = 0L
            var resync = true
            var shown = false
            while (gen == generation) {
                seekUs?.let { us ->
                    seekUs = null
                    grabber.timestamp = us
                    line?.flush()
                    resync = true
                    shown = false
                }
                // Paused: the first picture is shown, then the thread waits.
                if (paused && shown) {
                    Thread.sleep(20)
                    resync = true
                    continue
                }
                val f = grabber.grabFrame()
                if (f == null) { ended = true; break }
                if (resync) { clockUs = f.timestamp; clockNanos = System.nanoTime(); resync = false }
                if (f.image != null) {
                    val waitMs = (f.timestamp - clockUs) / 1000 - (System.nanoTime() - clockNanos) / 1_000_000
                    if (waitMs > 0) Thread.sleep(waitMs)
                    if (gen != generation) break
                    frame = toBitmap(f)
                    shown = true
                } else if (f.samples != null && line != null && !paused) {
                    val samples = f.samples[0] as ShortBuffer
                    val bytes = ByteBuffer.allocate(samples.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN)
                    bytes.asShortBuffer().put(samples)
                    line.write(bytes.array(), 0, bytes.capacity())
                }
                // The position follows the pictures, which the sound runs ahead of.
                if (f.image != null || !grabber.hasVideo()) {
                    sliderPos = if (lengthUs > 0) (f.timestamp * 1000f / lengthUs).coerceIn(0f, 1000f) else 0f
                    positionText = format(f.timestamp)
                }
            }
        } catch (e: Exception) {
            if (gen == generation) error = VideoPlayerError.CodecError(e.message ?: e.toString())
        } finally {
            line?.close()
            runCatching { grabber.stop(); grabber.release() }
            if (gen == generation) {
                running = false
                isLoading = false
                isPlaying = false
                if (ended) onPlaybackEnded?.invoke()
            }
        }
    }

    private fun toBitmap(f: Frame): ImageBitmap {
        val buf = (f.image[0] as ByteBuffer).duplicate()
        val bytes = ByteArray(f.imageStride * f.imageHeight)
        buf.rewind()
        buf.get(bytes, 0, minOf(bytes.size, buf.remaining()))
        // Two bitmaps take turns, so the one on screen is not overwritten and pixels are freed on reuse.
        val bmp = buffers[flip].also { flip = 1 - flip }
        bmp.installPixels(ImageInfo(f.imageWidth, f.imageHeight, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), bytes, f.imageStride)
        return bmp.asComposeImageBitmap()
    }

    private fun format(us: Long): String {
        val s = us / 1_000_000
        return "%02d:%02d".format(s / 60, s % 60)
    }
}
