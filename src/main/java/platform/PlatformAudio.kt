/*
 * Selects an audio backend for the host OS and opens microphone and speaker lines in a given
 * format.
 */
package platform

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import platform.linux.LinuxAudioIO
import platform.windows.WindowsAudioIO

/**
 * Microphone capture and speaker playback over an OS-specific audio stack.
 * Implemented per OS ([WindowsAudioIO], [LinuxAudioIO]).
 */
interface PlatformAudio {
    /**
     * A bufferSize of -1 is used when callers give no size; the nullable return allows an
     * implementation to hand back no line.
     */
    fun openMic(format: AudioFormat, bufferSize: Int = -1): TargetDataLine?

    fun openSpeaker(format: AudioFormat, bufferSize: Int = -1): SourceDataLine?

    companion object {
        // On an OS other than Windows or Linux the initializer throws, and because it did not
        // complete it runs and throws again on each later access.
        val current: PlatformAudio by lazy {
            when {
                Os.isWindows -> WindowsAudioIO
                Os.isLinux -> LinuxAudioIO
                else -> throw IllegalStateException("Unsupported OS for audio I/O: ${System.getProperty("os.name")}")
            }
        }
    }
}
