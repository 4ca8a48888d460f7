package platform.windows

import network.FfmpegLog
import org.bytedeco.ffmpeg.avutil.LogCallback
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber
import platform.CameraDevices

/**
 * Windows camera enumeration + open over DirectShow (FFmpegFrameGrabber, format "dshow").
 * Контракт [CameraDevices]: list() + open().
 *
 *  1) open() сначала пробует режим по умолчанию, затем перебирает фиксированный набор fps
 *     и размеров, пока один из режимов не откроется.
 *  2) list() берёт ТОЛЬКО читаемые имена; строки alternative name ("@device_pnp_...") пропускаются.
 *  3) ЛОГИ: уровень ffmpeg задаётся через [FfmpegLog.installQuiet] ДО создания граббера.
 *
 * list_devices-путь открывается на throwaway "dummy" — открытие фейлит (нет камеры
 * "dummy"), но ПЕЧАТАЕТ список устройств через av_log, перехватываемый
 * [FfmpegLog.withInfoCapture].
 */
object DshowCameras : CameraDevices {

    /**
     * Holds the last enumeration, including an empty result; only invalidate() clears it, so a
     * camera plugged in later stays unseen until then.
     */
    @Volatile private var cached: List<String>? = null

    override fun list(): List<String> {
        cached?.let { return it }
        val found = linkedSetOf<String>()
        // Any failure here still yields a cached, possibly empty, list instead of propagating to
        // the caller.
        runCatching {
            FfmpegLog.installQuiet()
            if (FfmpegLog.available) found += probeViaListDevices()
        }.onFailure { println("DshowCameras: FFmpeg probe failed: ${it.message}") }
        return found.toList().also {
            cached = it
            println("DshowCameras: found ${it.size} device(s): $it")
        }
    }

    override fun invalidate() { cached = null }

    override fun open(deviceName: String, preferredFps: Double): FFmpegFrameGrabber {
        FfmpegLog.installQuiet() // level → QUIET ДО создания граббера (убирает ERROR)
        // Поочерёдно пробуем разумные комбинации (датчик-дефолт -> fps -> popular-size).
        val fpsSteps = linkedSetOf(30.0, 25.0, 15.0, preferredFps.coerceAtLeast(5.0), 10.0, 60.0)

        // Order is default mode, then each fps alone, then every size with every fps: up to 1 + 6
        // + 24 = 31 attempts for six distinct rates.
        tryOpen(deviceName, fps = null, size = null)?.let { return it } // датчик-дефолт
        for (fps in fpsSteps) tryOpen(deviceName, fps, null)?.let { return it }
        val sizes = listOf("640x480", "1280x720", "320x240", "1920x1080")
        for (size in sizes) {
            for (fps in fpsSteps) tryOpen(deviceName, fps, size)?.let { return it }
        }
        throw IllegalStateException("Could not open dshow camera \"$deviceName\" with any known mode")
    }

    private fun tryOpen(deviceName: String, fps: Double?, size: String?): FFmpegFrameGrabber? {
        val g = FFmpegFrameGrabber("video=$deviceName").apply {
            format = "dshow"
            setOption("rtbufsize", "100M")
            // НЕ ставим pixel_format — dshow выберет native.
            if (fps != null) setOption("framerate", fps.toString())
            if (size != null) setOption("video_size", size)
        }
        return try {
            g.start()
            println("DshowCameras open ok: \"$deviceName\" fps=${fps ?: "default"} size=${size ?: "default"} " +
                "-> ${g.imageWidth}x${g.imageHeight} @ ${g.frameRate}")
            g
        } catch (e: Exception) {
            // A half-started grabber is stopped and released before the next attempt; errors from
            // either step are ignored so the loop continues.
            try { g.stop() } catch (_: Exception) {}; try { g.release() } catch (_: Exception) {}
            println("DshowCameras open failed: \"$deviceName\" fps=${fps ?: "default"} size=${size ?: "default"}: ${e.message}")
            null
        }
    }

    /**
     * format=dshow, option list_devices=true, device="dummy" → dshow печатает список устройств
     * через av_log, затем открытие фейлит (FrameGrabber.Exception). Перехватываем
     * каждый av_log message собственным LogCallback, парсим видео-устройства через regex.
     *
     * Формат вывода ffmpeg (DirectShow):
     *   [dshow @ 0x...] "Integrated Camera" (video)
     *   [dshow @ 0x...]   Alternative name "@device_pnp_\\?\..."
     * Берём строки с "(video)", пропускаем alt-name; запасной путь — секция "DirectShow video devices".
     */
    private fun probeViaListDevices(): List<String> {
        val logText = StringBuilder()
        val capture: LogCallback = object : LogCallback() {
            override fun call(level: Int, msg: BytePointer?) {
                // Both null checks are needed before reading the string.
                if (msg == null || msg.isNull) return
                val s = try { msg.string } catch (e: Exception) { return }
                if (s.isEmpty()) return
                // Locked because ffmpeg may invoke the callback from a thread other than the one
                // reading logText.
                synchronized(logText) { logText.append(s) }
            }
        }.retainReference() // не дать GC собрать callback во время ffmpeg-вызовов

        try {
            FfmpegLog.withInfoCapture(capture) {
                val g = FFmpegFrameGrabber("dummy").apply {
                    format = "dshow"
                    setOption("list_devices", "true")
                }
                // start() is expected to fail for "dummy"; the device list has already been logged
                // by then, so every exception is swallowed.
                try { g.start() } catch (_: FrameGrabber.Exception) { /* ожидаемо: "dummy" нет как камеры */ } catch (_: Exception) {}
                try { g.stop(); g.release() } catch (_: Exception) {}
            }
            // Read under the same lock the callback appends with.
            return parseVideoDevices(synchronized(logText) { logText.toString() })
        } catch (t: Throwable) { // Throwable: native-вызовы могут бросить Error
            FfmpegLog.installQuiet()
            println("DshowCameras list_devices failed: ${t.message}")
            return emptyList()
        }
    }

    /**
     * Парсит вывод ffmpeg list_devices для DirectShow. Надёжный regex: строки вида
     *   [dshow @ 0x...] "Имя камеры" (video)
     * извлекаем ТОЛЬКО то, что в кавычках РЯДОМ со словом "(video)"; строки
     * "Alternative name ..." (тоже в кавычках, но на них нет "(video)" рядом с name) — пропускаем.
     * Fallback: если ffmpeg-версия без "(video)"-маркера, режем по секции "video devices".
     */
    internal fun parseVideoDevices(text: String): List<String> {
        val out = linkedSetOf<String>()
        // Паттерн: кавычки со строкой внутри, за которыми следует (video).
        val namedVideo = Regex("\"([^\"]+)\"\\s*\\(\\s*video\\s*\\)", RegexOption.IGNORE_CASE)
        for (line in text.lineSequence()) {
            // ПРОПУСКАЕМ alternate name строки вида: <label>Alternative name "@device_pnp_..."
            // Они содержат строки в кавычках и иначе могли бы протечь.
            if (line.contains("Alternative name", ignoreCase = true)) continue
            val m = namedVideo.find(line) ?: continue
            val name = m.groupValues[1].trim()
            // The "dummy" name used for the probe itself is excluded.
            if (name.isEmpty() || name.equals("dummy", ignoreCase = true)) continue
            // Доп. страховка против протечки @device_pnp_кода сквозь изменение формата ffmpeg.
            if (name.startsWith("@device", ignoreCase = true) || name.contains('\\') || name.contains('#')) continue
            out.add(name)
        }
        // Fallback: если ffmpeg-версия без "(video)"-маркера — секция видео-устройств.
        if (out.isEmpty()) {
            var inVideo = false
            val anyQuoted = Regex("\"([^\"]+)\"")
            for (line in text.lineSequence()) {
                val lower = line.lowercase()
                if (lower.contains("directshow video devices")) { inVideo = true; continue }
                if (lower.contains("directshow audio devices")) { inVideo = false; continue }
                // Lines outside the video section, such as audio devices, are ignored; only the
                // first quoted string on a line is taken.
                if (inVideo && !line.contains("Alternative name", ignoreCase = true)) {
                    anyQuoted.find(line)?.groupValues?.get(1)?.trim()?.let { n ->
                        if (!n.startsWith("@device", ignoreCase = true) && !n.contains('\\')) out.add(n)
                    }
                }
            }
        }
        return out.toList()
    }
}
