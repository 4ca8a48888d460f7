/*
 * Lists and opens Linux v4l2 video devices through FFmpeg. list() has FFmpeg log its device
 * listing and parses names from that text. If that finds nothing, it uses /dev/videoN entries
 * instead, and it caches the result until invalidate() clears it. open() tries driver defaults,
 * then each frame rate, then each size paired with each rate, and returns the first grabber whose
 * start() succeeds.
 */
package platform.linux

import java.io.File

import network.FfmpegLog

import org.bytedeco.ffmpeg.avutil.LogCallback
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber

import platform.CameraDevices

/**
 * Discover and open Linux webcams via FFmpeg/v4l2.
 *
 * Devices are found with `list_devices` + regex, falling back to scanning `/dev/video*`.
 * Opening tries the default mode first, then retries common `framerate` /
 * `video_size` combinations until `start()` succeeds.
 */
object V4l2Cameras : CameraDevices {
    /**
     * Null means not yet probed. An empty result is cached too, so it stays empty until
     * invalidate(). Two concurrent first calls can both probe.
     */
    @Volatile private var cached: List<String>? = null

    /**
     * Group 1 takes quoted text followed by a (video) tag, and group 2 takes a bare /dev/videoN
     * path. Each match fills only one, and the other reads as an empty string.
     */
    private val videoLineRegex =
        Regex("""\"([^\"]+)\"\s*\(\s*video\s*\)|(/dev/video\d+)""",
            RegexOption.IGNORE_CASE)

    override fun list(): List<String> {
        cached?.let { return it }
        val found = LinkedHashSet<String>()
        try {
            FfmpegLog.installQuiet()
            if (FfmpegLog.available) {
                found.addAll(probeViaListDevices())
            }
        } catch (t: Throwable) {
            println("V4l2Cameras: FFmpeg probe failed: ${t.message}")
        }
        if (found.isEmpty()) found.addAll(scanDevVideo())
        val result = found.toList()
        cached = result
        println("V4l2Cameras: found ${result.size} device(s): $result")
        return result
    }

    override fun invalidate() {
        cached = null
    }

    override fun open(deviceName: String, preferredFps: Double): FFmpegFrameGrabber {
        FfmpegLog.installQuiet()
        // First: driver defaults
        tryOpen(deviceName, null, null)?.let { return it }

        // The set drops duplicates but keeps insertion order. A preferredFps of 30 gives 30, 25,
        // 15, 10, 60, while a preferredFps of 2 is raised to 5.0 and tried after 15.
        val rates = linkedSetOf(30.0, 25.0, 15.0, preferredFps.coerceAtLeast(5.0), 10.0, 60.0)
        for (fps in rates) {
            tryOpen(deviceName, fps, null)?.let { return it }
        }

        // This allows at most 31 start attempts before error is thrown.
        val sizes = listOf("640x480", "1280x720", "320x240", "1920x1080")
        for (size in sizes) {
            for (fps in rates) {
                tryOpen(deviceName, fps, size)?.let { return it }
            }
        }

        error("Could not open v4l2 camera \"$deviceName\" with any known mode")
    }

    private fun tryOpen(deviceName: String, framerate: Double?, size: String?): FFmpegFrameGrabber? {
        val g = FFmpegFrameGrabber(deviceName)
        g.format = "v4l2"
        if (framerate != null) g.setOption("framerate", framerate.toString())
        if (size != null) g.setOption("video_size", size)
        return try {
            g.start()
            println(
                "V4l2Cameras open ok: \"$deviceName\" fps=${framerate ?: "default"} " +
                    "size=${size ?: "default"} -> ${g.imageWidth}x${g.imageHeight} @ ${g.frameRate}",
            )
            g
        } catch (e: Exception) {
            // Failed grabbers are stopped and released before the next attempt, and cleanup errors
            // are ignored.
            try { g.stop() } catch (_: Exception) {}
            try { g.release() } catch (_: Exception) {}
            println(
                "V4l2Cameras open failed: \"$deviceName\" fps=${framerate ?: "default"} " +
                    "size=${size ?: "default"}: ${e.message}",
            )
            null
        }
    }

    private fun probeViaListDevices(): List<String> {
        val logText = StringBuilder()
        // Collects every non-empty log message, and both the appends and the final read lock
        // logText.
        val capture = object : LogCallback() {
            override fun call(level: Int, msg: BytePointer?) {
                if (msg == null || msg.isNull) return
                val s = try { msg.string } catch (_: Exception) { return }
                if (s.isEmpty()) return
                synchronized(logText) { logText.append(s) }
            }
        }.retainReference<LogCallback>()

        return try {
            FfmpegLog.withInfoCapture(capture) {
                val g = FFmpegFrameGrabber("dummy")
                g.format = "v4l2"
                g.setOption("list_devices", "true")
                // The dummy device is not expected to start, because only the listing FFmpeg logs
                // is used, so start failures are ignored.
                try { g.start() } catch (_: FrameGrabber.Exception) {} catch (_: Exception) {}
                try { g.stop(); g.release() } catch (_: Exception) {}
            }
            val text = synchronized(logText) { logText.toString() }
            parseVideoDevices(text)
        } catch (t: Throwable) {
            // The empty result makes list() fall back to scanning /dev.
            FfmpegLog.installQuiet()
            println("V4l2Cameras list_devices failed: ${t.message}")
            emptyList()
        }
    }

    private fun parseVideoDevices(text: String): List<String> {
        val names = LinkedHashSet<String>()
        for (line in text.lineSequence()) {
            for (m in videoLineRegex.findAll(line)) {
                val quoted = m.groupValues.getOrNull(1)?.trim().orEmpty()
                val path = m.groupValues.getOrNull(2)?.trim().orEmpty()
                when {
                    path.startsWith("/dev/video") -> names.add(path)
                    quoted.startsWith("/dev/video") -> names.add(quoted)
                    // Example: a line holding "Cam A" (video) and /dev/video2 gives two matches.
                    // The quoted one resolves to the /dev/video2 on that line, the path match adds
                    // it again, and the set keeps one copy. A quoted name with no path on its line
                    // is kept as is.
                    quoted.isNotEmpty() && !quoted.equals("dummy", ignoreCase = true) -> {
                        val dev = Regex("""/dev/video\d+""").find(line)?.value
                        names.add(dev ?: quoted)
                    }
                }
            }
        }
        return names.toList()
    }

    /**
     * Only names fully matching videoN are kept. Sorting is by string, so /dev/video10 precedes
     * /dev/video2. A null listing or an exception gives an empty list.
     */
    private fun scanDevVideo(): List<String> = try {
        File("/dev").listFiles()
            ?.asSequence()
            ?.map { it.name }
            ?.filter { Regex("""video\d+""").matches(it) }
            ?.map { "/dev/$it" }
            ?.sorted()
            ?.toList()
            .orEmpty()
    } catch (_: Exception) {
        emptyList()
    }
}
