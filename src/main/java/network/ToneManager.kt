package network

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.SourceDataLine
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import platform.PlatformAudio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Synthesizes call-progress tones (ringback and busy) and writes them to a
 * [SourceDataLine] opened on the current platform speaker.
 */
class ToneManager {

    private var toneJob: Job? = null
    private var busyToneJob: Job? = null
    private var line: SourceDataLine? = null

    companion object {
        const val TONE_RINGBACK = 1
        const val TONE_BUSY = 2

        private const val SAMPLE_RATE = 16000f
    }

    /**
     * Play a call-progress tone: [TONE_BUSY] (480+620 Hz, 0.5s on / 0.5s off) or, for any
     * other type, ringback (440+480 Hz, 2s on / 2s off). Loops until [stopTone].
     */
    @Synchronized
    fun playTone(toneType: Int) {
        stopTone()
        toneJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                if (toneType == TONE_BUSY) {
                    playLoopingDualTone(480.0, 620.0, 500, 1000)
                } else {
                    playLoopingDualTone(440.0, 480.0, 2000, 4000)
                }
            } catch (_: Exception) { }
        }
    }

    @Synchronized
    fun stopTone() {
        toneJob?.cancel()
        toneJob = null
        // Closing the line unblocks a write in progress so the cancelled job can reach its finally
        // block.
        closeLine()
    }

    /**
     * Play a bounded busy tone (3 seconds) on the provided scope using the IO dispatcher.
     * [onComplete] is invoked once the tone ends, whether it finished, failed or was cancelled.
     */
    @Synchronized
    fun playBusyToneAsync(scope: CoroutineScope, onComplete: () -> Unit) {
        stopTone()
        busyToneJob?.cancel()
        // Atomic start: a job cancelled before it runs still reaches its finally block.
        busyToneJob = scope.launch(Dispatchers.IO, start = CoroutineStart.ATOMIC) {
            try {
                playCadenceDualTone(480.0, 620.0, 500, 500, 3000)
            } catch (_: Exception) {
            } finally {
                // Runs after cancellation too, so callers are notified exactly once per launch.
                onComplete()
            }
        }
    }

    /** Cancel a standalone busy tone if it is still running and close the output line. */
    @Synchronized
    fun cancelBusyTone() {
        if (busyToneJob?.isActive == true) {
            busyToneJob?.cancel()
            busyToneJob = null
        }
        closeLine()
    }

    /** Play one short notification beep (660+880 Hz, 150 ms) on [scope] using the IO dispatcher. */
    fun playNotificationTone(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            runCatching {
                PlatformAudio.current.openSpeaker(AudioFormat(SAMPLE_RATE, 16, 1, true, false))?.use { src ->
                    src.start()
                    writeTone(src, 660.0, 880.0, 150)
                    // Lets the beep play out before the line closes.
                    src.drain()
                }
            }
        }
    }

    @Synchronized
    fun cleanup() {
        stopTone()
        cancelBusyTone()
    }

    private suspend fun playLoopingDualTone(f1: Double, f2: Double, onMs: Int, cycleMs: Int) {
        val format = AudioFormat(SAMPLE_RATE, 16, 1, true, false)
        val src = PlatformAudio.current.openSpeaker(format) ?: return
        src.start()
        line = src
        try {
            while (true) {
                writeTone(src, f1, f2, onMs)
                // Busy gives 1000 - 500 = 500 ms of silence; ringback gives 4000 - 2000 = 2000 ms.
                val offMs = (cycleMs - onMs).coerceAtLeast(0)
                if (offMs > 0) writeSilence(src, offMs)
                // write blocks without checking cancellation, so this suspension point is where
                // cancel from stopTone takes effect.
                yield()
            }
        } finally {
            try { src.stop(); src.close() } catch (_: Exception) {}
            // Clears the shared field only if no newer tone has replaced it, so a finishing job
            // never drops another job's line.
            if (line === src) line = null
        }
    }

    private suspend fun playCadenceDualTone(f1: Double, f2: Double, onMs: Int, offMs: Int, totalMs: Int) {
        val format = AudioFormat(SAMPLE_RATE, 16, 1, true, false)
        val src = PlatformAudio.current.openSpeaker(format) ?: return
        src.start()
        line = src
        try {
            var elapsed = 0
            while (elapsed < totalMs) {
                // Clips the last burst so total output never exceeds totalMs; with 500/500/3000
                // this plays three tone bursts and three silences.
                val toneDur = min(onMs, totalMs - elapsed)
                if (toneDur > 0) {
                    writeTone(src, f1, f2, toneDur)
                    elapsed += toneDur
                }
                // Skips the trailing silence once the budget is used up.
                if (elapsed >= totalMs) break
                val silenceDur = min(offMs, totalMs - elapsed)
                if (silenceDur > 0) {
                    writeSilence(src, silenceDur)
                    elapsed += silenceDur
                }
                yield()
            }
        } finally {
            try { src.stop(); src.close() } catch (_: Exception) {}
            if (line === src) line = null
        }
    }

    private fun writeTone(src: SourceDataLine, f1: Double, f2: Double, durationMs: Int) {
        // At 16 kHz, 500 ms gives 8000 samples and a 16000-byte buffer, since each mono sample
        // takes two bytes.
        val samples = (SAMPLE_RATE * durationMs / 1000f).toInt()
        val buf = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val t = i / SAMPLE_RATE
            // Sum of both sines scaled by 0.25 so the peak stays at half of full scale.
            val s = (sin(2.0 * PI * f1 * t) + sin(2.0 * PI * f2 * t)) * 0.25
            // Scaling by Short.MAX_VALUE at amplitude 0.5 peaks near 16383, so the clamp is a
            // guard only; the result is split little-endian below to match the format.
            val v = (s * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            buf[i * 2] = (v and 0xFF).toByte()
            buf[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        var off = 0
        while (off < buf.size) {
            // write may accept fewer bytes than offered, so the loop resumes at the returned
            // offset; a non-positive count (line closed or stopped) ends the write early.
            val n = src.write(buf, off, buf.size - off)
            if (n <= 0) break
            off += n
        }
    }

    private fun writeSilence(src: SourceDataLine, durationMs: Int) {
        val samples = (SAMPLE_RATE * durationMs / 1000f).toInt()
        val buf = ByteArray(samples * 2)
        var off = 0
        while (off < buf.size) {
            val n = src.write(buf, off, buf.size - off)
            if (n <= 0) break
            off += n
        }
    }

    private fun closeLine() {
        try { line?.stop(); line?.close() } catch (_: Exception) {}
        line = null
    }
}
