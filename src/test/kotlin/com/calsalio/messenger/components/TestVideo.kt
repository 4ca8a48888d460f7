/*
 * Builds a test clip with JavaCV. Each of the seconds × 10 steps records one 64 by 48 colour frame
 * and 4410 tone samples, which is 0.1 s at 44100 Hz, so sound and picture stay the same length; 2
 * seconds give 20 frames.
 */
package com.calsalio.messenger.components

import java.io.File
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

/** Writes an H.264/AAC mp4 of [seconds] seconds, 10 frames a second, as the program sends them. */
fun writeTestVideo(out: File, seconds: Int = 2): File {
    val recorder = FFmpegFrameRecorder(out, 64, 48, 1)
    recorder.format = "mp4"
    recorder.videoCodec = avcodec.AV_CODEC_ID_H264
    recorder.audioCodec = avcodec.AV_CODEC_ID_AAC
    recorder.frameRate = 10.0
    recorder.sampleRate = 44100
    recorder.start()
    val tone = ShortArray(4410) { (Math.sin(it * 0.06) * 8000).toInt().toShort() }
    for (i in 0 until seconds * 10) {
        val frame = Frame(64, 48, Frame.DEPTH_UBYTE, 3)
        val pixels = frame.image[0] as ByteBuffer
        // Each frame's bytes are 12 above the previous frame's, on top of a 64-step ramp, so
        // neighbouring frames differ.
        for (p in 0 until pixels.capacity()) pixels.put(p, (i * 12 + p % 64).toByte())
        recorder.record(frame)
        recorder.recordSamples(44100, 1, ShortBuffer.wrap(tone))
    }
    recorder.stop()
    recorder.release()
    return out
}
