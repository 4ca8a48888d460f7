package network

import org.bytedeco.ffmpeg.avutil.LogCallback
import org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR
import org.bytedeco.ffmpeg.global.avutil.AV_LOG_INFO
import org.bytedeco.ffmpeg.global.avutil.av_log_set_level
import org.bytedeco.ffmpeg.global.avutil.setLogCallback
import org.bytedeco.javacpp.BytePointer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.sequences.generateSequence

/**
 * Global FFmpeg av_log callback: mutes known noisy encoder/muxer messages.
 * Other errors are still forwarded to stderr.
 *
 * av_log_set_level(16) = AV_LOG_ERROR: info/warning messages are dropped before
 * they reach the callback.
 */
object FfmpegLog {
    private val installed = AtomicBoolean(false)
    @Volatile var available: Boolean = false
        private set

    /**
     * The muted callback, kept alive for the whole process and reused on every install.
     */
    @Volatile private var quiet: LogCallback? = null

    /**
     * Silence FFmpeg warning logs by (re)installing the muted callback.
     * Never throws: if the FFmpeg natives are unavailable, `available` stays false,
     * the failure is logged to stderr once and later calls return immediately.
     */
    fun installQuiet() {
        // After one failed install the natives are treated as missing and no retry happens; after
        // a success, the callback is reinstalled each call.
        if (installed.get() && !available) return
        try {
            // The callback is created once and reused so the native side keeps pointing at a live
            // object.
            val cb = quiet ?: newQuietCallback().also { quiet = it }
            av_log_set_level(AV_LOG_ERROR)
            setLogCallback(cb)
            available = true
            installed.set(true)
        } catch (t: Throwable) {
            available = false
            installed.set(true)
            System.err.println("FFmpeg natives unavailable: ${t.rootMessage()}")
        }
    }

    /**
     * Run [block] with INFO-level FFmpeg logs routed to [capture].
     * Temporarily raises the level to AV_LOG_INFO, then restores the muted filter.
     * When natives are unavailable, just runs [block].
     */
    fun withInfoCapture(capture: LogCallback, block: () -> Unit) {
        installQuiet()
        // Without natives the capture callback is never installed and block runs unlogged.
        if (!available) { block(); return }
        av_log_set_level(AV_LOG_INFO)
        setLogCallback(capture)
        try {
            block()
        } finally {
            // Restores the error level and muted callback even if block throws.
            installQuiet()
        }
    }

    private fun newQuietCallback(): LogCallback =
        object : LogCallback() {
            override fun call(level: Int, msg: BytePointer?) {
                // Higher levels are less severe, so anything above error is dropped here as well
                // as by the level filter.
                if (level > AV_LOG_ERROR) return
                val text = try {
                    // Null or unreadable native messages are skipped instead of printed.
                    msg?.takeIf { !it.isNull }?.string?.trim() ?: return
                } catch (_: Exception) {
                    return
                }
                if (text.isEmpty()) return
                when {
                    "Could not set video options" in text -> return
                    "Undefined constant" in text ||
                        "Unable to parse option value" in text -> return
                    "doesn't support profile" in text -> return
                    "bEnableFrameSkip" in text -> return
                    "deprecated pixel format" in text -> return
                    "frames left in the queue on closing" in text -> return
                }
                System.err.println("FFmpeg: $text")
            }
        }.retainReference()

    /**
     * Uses the deepest cause's message, since the outer wrapper usually carries less detail.
     */
    private fun Throwable.rootMessage(): String =
        generateSequence(this) { it.cause }.mapNotNull { it.message }.lastOrNull()
            ?: this.toString()
}
