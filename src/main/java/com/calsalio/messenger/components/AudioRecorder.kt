/*
 * Captures mono 16-bit microphone audio and encodes it to an AAC file in an m4a container. start
 * opens the line through PlatformAudio, builds an FFmpegFrameRecorder and launches an IO coroutine
 * that reads PCM chunks and records each as a frame. stop cancels that coroutine and waits, and
 * the coroutine's finally step then closes the line and the recorder held in the shared nullable
 * fields.
 */
package com.calsalio.messenger.components

import java.io.File

import javax.sound.sampled.TargetDataLine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

import platform.PlatformAudio

class AudioRecorder {
    private var recorder: FFmpegFrameRecorder? = null
    private var targetLine: TargetDataLine? = null  // Store actual TargetDataLine for stopping
    private var recordingJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun start(outputFile: File) {
        val sampleRate = 44100f
        // 44100 Hz, 16-bit signed, one channel, little-endian; the byte order must match the
        // LITTLE_ENDIAN decoding in the read loop.
        val audioFormat = javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false)
        
        
        // Open mic via platform abstraction
        val line = PlatformAudio.current.openMic(audioFormat)
        
        // With no line, start returns before any recorder or job exists, so a later stop finds
        // recordingJob null and returns.
        if (line == null) {
            println("AudioRecorder: Microphone not supported")
            return
        }
        
        line.start()
        this.targetLine = line // SAVE REFERENCE FOR STOPPING

        val recorder = FFmpegFrameRecorder(outputFile, 1).apply {
            audioCodec = avcodec.AV_CODEC_ID_AAC
            audioBitrate = 32000 // 32kbps
            this.sampleRate = sampleRate.toInt()
            format = "m4a" // MP4 Audio container
        }
        this.recorder = recorder

        recordingJob = scope.launch {
            try {
                recorder.start()
                val bufferSize = 2048
                val audioBytes = ByteArray(bufferSize)
                // 2048 bytes hold 1024 samples, so a full read fills this buffer exactly, about 23
                // ms of audio at 44100 Hz.
                val shortBuffer = java.nio.ShortBuffer.allocate(bufferSize / 2)

                while (isActive) {
                    val nBytesRead = line.read(audioBytes, 0, audioBytes.size)
                    if (nBytesRead > 0) {
                        shortBuffer.clear()
                        // Wrapping only nBytesRead bytes keeps partial reads exact: 1000 bytes
                        // become 500 samples.
                        val samples = java.nio.ByteBuffer.wrap(audioBytes, 0, nBytesRead).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        shortBuffer.put(samples)
                        shortBuffer.flip()

                        val frame = Frame().apply {
                            this.sampleRate = recorder.sampleRate
                            this.audioChannels = recorder.audioChannels
                            this.samples = arrayOf(shortBuffer)
                        }
                        recorder.record(frame)
                    }
                }
            } catch (e: Exception) {
                println("AudioRecorder Error: ${e.message}")
            } finally {
                // Runs after cancellation and after errors alike, so the line and the file are
                // released on both paths.
                stopResources()
            }
        }
    }

    fun stop() {
        // Cancellation is only seen at the isActive check, so a blocked line.read finishes before
        // the loop ends; the wait lets the finally block close the file before it is sent.
        val job = recordingJob ?: return
        // Cleared before waiting, so a repeated stop call returns without joining again.
        recordingJob = null
        runBlocking { job.cancelAndJoin() }
    }

    /**
     * An exception from any call is logged and skips the calls after it.
     */
    private fun stopResources() {
        try {
            targetLine?.stop()
            targetLine?.close()
            targetLine = null
            recorder?.stop()
            recorder?.release()
            recorder = null
        } catch (e: Exception) {
             println("AudioRecorder Release Error: ${e.message}")
        }
    }
}
