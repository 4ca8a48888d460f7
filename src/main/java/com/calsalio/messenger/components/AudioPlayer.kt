/*
 * Plays an audio file by decoding it with FFmpegFrameGrabber on an IO coroutine and writing 16-bit
 * PCM to a speaker line opened through PlatformAudio. The play method stops any earlier job and
 * then launches one decode loop. The pause, seek and stop methods reach that loop only through
 * volatile fields, which it checks before each frame. Progress and completion callbacks run on the
 * Main dispatcher.
 */
package com.calsalio.messenger.components

import java.io.File
import java.nio.ShortBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bytedeco.javacv.FFmpegFrameGrabber
import platform.PlatformAudio

class AudioPlayer(private val file: File) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var playbackJob: Job? = null
    
    @Volatile
    private var isPaused = false
    @Volatile
    private var isStopped = false
    @Volatile
    private var seekToMicroseconds: Long? = null

    fun play(onProgress: (Float, Long, Long) -> Unit, onDone: () -> Unit) {
        stop()
        // The flags are reset after stop, because stop leaves isStopped true and the new loop
        // would otherwise exit at once.
        isStopped = false
        isPaused = false

        playbackJob = scope.launch {
            val grabber = FFmpegFrameGrabber(file)
            var line: SourceDataLine? = null
            try {
                grabber.start()

                // This is signed 16-bit little-endian PCM, which matches the byte order written at
                // the conversion below, with the file's own rate and channel count.
                val format = AudioFormat(
                    grabber.sampleRate.toFloat(),
                    16,
                    grabber.audioChannels,
                    true,
                    false
                )
                
                val opened = PlatformAudio.current.openSpeaker(format)
                if (opened == null) {
                     throw IllegalStateException("Speakers not supported for ${format.sampleRate}Hz")
                }
                line = opened
                line.start()

                // The length is in microseconds, so 90_000_000 becomes 90_000 ms.
                val totalLengthUs = grabber.lengthInTime
                val totalLengthMs = totalLengthUs / 1000

                while (isActive && !isStopped) {
                    // The seek is applied on the loop's own thread, so only this coroutine touches
                    // the grabber. The flush drops audio still buffered from the old position.
                    seekToMicroseconds?.let { us ->
                        grabber.timestamp = us
                        line.flush()
                        seekToMicroseconds = null
                    }

                    // While paused, the line is stopped and the flags are polled every 100 ms, so
                    // resume and stop take effect within about that delay.
                    if (isPaused) {
                        line.stop()
                        while (isPaused && !isStopped && isActive) {
                            delay(100)
                        }
                        if (!isStopped) line.start()
                    }

                    // A null frame means the end of the stream, and the finally block then calls
                    // onDone.
                    val frame = grabber.grabFrame() ?: break
                    
                    if (frame.samples != null) {
                        val channelSamples = frame.samples[0] as ShortBuffer
                        channelSamples.rewind()
                        
                        // Convert 16-bit samples to little-endian bytes
                        val byteBuf = ByteArray(channelSamples.remaining() * 2)
                        for (i in 0 until channelSamples.remaining()) {
                            val sample = channelSamples.get()
                            // The low byte is written first, so the sample -2 (0xFFFE) becomes the
                            // bytes 0xFE, 0xFF.
                            byteBuf[i * 2] = (sample.toInt() and 0xFF).toByte()
                            byteBuf[i * 2 + 1] = ((sample.toInt() shr 8) and 0xFF).toByte()
                        }
                        
                        line.write(byteBuf, 0, byteBuf.size)

                        val timestampUs = grabber.timestamp
                        val currentMs = timestampUs / 1000
                        // For example, 30_000_000 of 90_000_000 µs gives a progress of 0.333.
                        val progress = if (totalLengthUs > 0) timestampUs.toFloat() / totalLengthUs.toFloat() else 0f
                        withContext(Dispatchers.Main) {
                            onProgress(progress.coerceIn(0f, 1f), currentMs, totalLengthMs)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // stop() and release() cancel the job: a normal end, not an error.
            } catch (e: Exception) {
                println("AudioPlayer Error: ${e.message}")
                e.printStackTrace()
            } finally {
                // Drain lets buffered audio finish playing before the line is closed; a line
                // stopped by pause would block there, so only a running line is drained.
                if (line?.isRunning == true) line.drain()
                line?.close()
                grabber.stop()
                grabber.release()
                // onDone fires after the end of the stream or an error, but not after stop or
                // release.
                if (!isStopped) {
                    withContext(Dispatchers.Main) {
                        onDone()
                    }
                }
            }
        }
    }

    fun pause() {
        // This toggles the flag, so a second call resumes playback.
        isPaused = !isPaused
    }

    fun seek(fraction: Float) {
        // A temporary grabber is used to read the total length.
        scope.launch {
            val tempGrabber = FFmpegFrameGrabber(file)
            try {
                tempGrabber.start()
                val totalLengthMicros = tempGrabber.lengthInTime
                // For example, a fraction of 0.5 of 90_000_000 µs gives a target of 45_000_000.
                seekToMicroseconds = (totalLengthMicros * fraction).toLong()
                tempGrabber.stop()
            } catch (e: Exception) {
                // Ignore seek errors
            }
        }
    }

    fun stop() {
        isStopped = true
        playbackJob?.cancel()
        playbackJob = null
    }

    fun release() {
        stop()
        scope.cancel()
    }
}
