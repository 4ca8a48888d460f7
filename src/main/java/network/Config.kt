/*
 * Central client settings: a one-entry server list taken from the fury.server property or a
 * fallback, UI and protocol limits, and file URL building. setNextServer moves the isUsed flag to
 * the next list entry, and currentServer returns the flagged entry or else the first.
 */
package network

import androidx.compose.ui.unit.dp
import java.net.URL
import java.net.URLEncoder

object Config {
    // The fury.server setting ("host:port") and fury.audioPort point the client at another server.
    private val Servers = listOf(
        System.getProperty("fury.server")?.let {
            // Without a colon, both substring calls return the whole value, so toInt throws while
            // the object initialises.
            ServerUrl(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt(), Integer.getInteger("fury.audioPort", 3478))
        } ?: ServerUrl("203.0.113.10", 2124, Integer.getInteger("fury.audioPort", 3478))
    )

    val servers: List<ServerUrl> get() = Servers

    val MAX_MESSAGE_WIDTH = 450.dp
    const val GROUP_LIMIT = 200
    const val COMPRESS_MIN = 512
    val FILE_BASE_URL: String get() = System.getProperty("fury.fileBaseUrl") ?: "https://files.example"
    val BASE_URL: String get() = FILE_BASE_URL
    const val DOWNLOAD_BUFFER_SIZE = 131072
    const val CALL_INCOMING_TIMEOUT_MS = 45_000L

    fun setNextServer() {
        val currentIndex = Servers.indexOfFirst { it.isUsed }
        // If no entry is flagged, indexOfFirst gives -1, so the next index is 0.
        val nextIndex = (currentIndex + 1) % Servers.size
        Servers.forEachIndexed { index, server ->
            server.isUsed = (index == nextIndex)
        }
    }

    fun currentServer(): ServerUrl = Servers.find { it.isUsed } ?: Servers[0]

    fun encodeFileSegment(filename: String): String {
        // Каждый сегмент URL должен быть percent-encoded (пробелы -> %20, etc.)
        // URLEncoder.encode — для query, but безопасен для сегмента при обратной замене "+" -> "%20".
        return URLEncoder.encode(filename, "UTF-8").replace("+", "%20")
    }

    fun fileHttpsUrl(filename: String): URL =
        URL("$FILE_BASE_URL/files/${encodeFileSegment(filename)}")
}
