/*
 * Opens Java Sound capture and playback lines for a requested format. Both public methods build a
 * DataLine.Info and pass a line-opening lambda to openFromPreferredMixer, which walks the mixers
 * from highest scoreMixer value down and returns the first line it manages to open. Only when no
 * mixer yields a line do they fall back to AudioSystem's default line, returning null if that is
 * unsupported. A bufferSize above zero is passed to open; zero or less lets the line pick its own.
 */
package platform.linux

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

import platform.PlatformAudio

/**
 * Linux mic/speaker via Java Sound. Prefers mixers whose name mentions `pulse` or `default`
 * over `alsa` ones. Falls back to [AudioSystem] default if no mixer supports the line.
 */
object LinuxAudioIO : PlatformAudio {

    override fun openMic(format: AudioFormat, bufferSize: Int): TargetDataLine? {
        val info = DataLine.Info(TargetDataLine::class.java, format)
        // Failures from getLine or open are swallowed inside the helper, so reaching the fallback
        // means no supported mixer could be opened.
        openFromPreferredMixer(info, format, bufferSize) { mixer, f, buf ->
            val line = mixer.getLine(info) as TargetDataLine
            if (buf > 0) line.open(f, buf) else line.open(f)
            line
        }?.let { return it }
        if (!AudioSystem.isLineSupported(info)) return null
        val line = AudioSystem.getLine(info) as TargetDataLine
        if (bufferSize > 0) line.open(format, bufferSize) else line.open(format)
        return line
    }

    override fun openSpeaker(format: AudioFormat, bufferSize: Int): SourceDataLine? {
        val info = DataLine.Info(SourceDataLine::class.java, format)
        openFromPreferredMixer(info, format, bufferSize) { mixer, f, buf ->
            val line = mixer.getLine(info) as SourceDataLine
            if (buf > 0) line.open(f, buf) else line.open(f)
            line
        }?.let { return it }
        if (!AudioSystem.isLineSupported(info)) return null
        val line = AudioSystem.getLine(info) as SourceDataLine
        if (bufferSize > 0) line.open(format, bufferSize) else line.open(format)
        return line
    }

    private fun <T> openFromPreferredMixer(
        info: DataLine.Info,
        format: AudioFormat,
        bufferSize: Int,
        open: (Mixer, AudioFormat, Int) -> T?
    ): T? {
        // sortedByDescending is stable, so mixers with equal scores keep their getMixerInfo order.
        val mixers = AudioSystem.getMixerInfo()
            .sortedByDescending { scoreMixer(it) }
        for (mi in mixers) {
            try {
                val mixer = AudioSystem.getMixer(mi)
                if (!mixer.isLineSupported(info)) continue
                return open(mixer, format, bufferSize)
            } catch (_: Exception) {
                // try next mixer
            }
        }
        return null
    }

    /**
     * Example: a mixer whose name or description contains both pulse and default scores 50, and
     * one mentioning alsa and port scores 5.
     */
    internal fun scoreMixer(info: Mixer.Info): Int {
        val n = (info.name + " " + info.description).lowercase()
        var s = 0
        if ("pulse" in n) s += 30
        if ("default" in n) s += 20
        if ("alsa" in n) s += 10
        if ("port" in n) s -= 5  // port mixers rank lower
        return s
    }
}
