package network

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.appendText

/**
 * Logger that writes to stdout/stderr and to a rotating log file
 * in the user's home directory.
 *
 * Call Log.setEnabled(true) before logging to see output.
 * Log.installUncaughtHandler() also records uncaught exceptions.
 */
object Log {
    @Volatile private var enabled = false
    private val lock = Any()
    private val timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    // File logging config
    private val file: File by lazy {
        val dir = File(System.getProperty("user.home"), ".fury_messenger")
        dir.mkdirs()
        File(dir, "fury.log")
    }
    private const val MAX_BYTES = 2L * 1024 * 1024 // rotate at 2 MB

    fun setEnabled(on: Boolean) {
        enabled = on
    }

    fun isEnabled(): Boolean = enabled

    /** Absolute path of the log file */
    fun path(): String = file.absolutePath

    /** Install a JVM-wide uncaught-exception handler that logs the crash, then calls the previous handler */
    fun installUncaughtHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is logged first, then passed to any earlier handler so its behaviour is kept.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            e("Uncaught", "thread=${thread.name}", throwable)
            prev?.uncaughtException(thread, throwable)
        }
    }

    @JvmStatic fun d(tag: String?, msg: String?): Int = write("D", tag, msg, null)
    @JvmStatic fun w(tag: String?, msg: String?): Int = write("W", tag, msg, null)
    @JvmStatic fun e(tag: String?, msg: String?, tr: Throwable? = null): Int = write("E", tag, msg, tr)

    private fun write(level: String, tag: String?, msg: String?, tr: Throwable?): Int {
        // When disabled nothing is formatted, printed or written to the file.
        if (!enabled) return 0
        // Format: "yyyy-MM-dd HH:mm:ss.SSS L/tag: message"
        val sb = StringBuilder()
        sb.append(LocalDateTime.now().format(timeFmt)).append(' ').append(level).append('/')
            .append(tag ?: "-").append(": ").append(msg ?: "")
        if (tr != null) {
            sb.append('\n')
            val sw = StringWriter()
            tr.printStackTrace(PrintWriter(sw))
            sb.append(sw)
        }
        val line = sb.toString()
        // console
        if (level == "E") System.err.println(line) else println(line)
        // file
        synchronized(lock) {
            try {
                val f = file
                // Rotation keeps one backup: the old backup is deleted before the rename, so
                // on-disk logs stay near 4 MB.
                if (f.exists() && f.length() > MAX_BYTES) {
                    val bak = File(f.parentFile, "fury.log.1")
                    if (bak.exists()) bak.delete()
                    f.renameTo(bak)
                }
                f.appendText(line + "\n")
            } catch (_: Exception) {}
        }
        // Always returns 0, whatever was written.
        return 0
    }
}
