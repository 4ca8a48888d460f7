/*
 * Opens Java Sound microphone and speaker lines for an AudioFormat, returning null when no
 * matching line is supported. Both methods check support, fetch the line, then open it, passing
 * the buffer size only when positive so zero or less keeps the default.
 */
package platform.windows

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import platform.PlatformAudio

object WindowsAudioIO : PlatformAudio {
    override fun openMic(format: AudioFormat, bufferSize: Int): TargetDataLine? {
        val info = DataLine.Info(TargetDataLine::class.java, format)
        if (!AudioSystem.isLineSupported(info)) return null
        // An unsupported format returns null above, but a busy device still surfaces as
        // LineUnavailableException from getLine or open.
        return (AudioSystem.getLine(info) as TargetDataLine).apply {
            if (bufferSize > 0) open(format, bufferSize) else open(format)
        }
    }
    override fun openSpeaker(format: AudioFormat, bufferSize: Int): SourceDataLine? {
        val info = DataLine.Info(SourceDataLine::class.java, format)
        if (!AudioSystem.isLineSupported(info)) return null
        return (AudioSystem.getLine(info) as SourceDataLine).apply {
            if (bufferSize > 0) open(format, bufferSize) else open(format)
        }
    }
}
