// Stand-in for the messenger server: the program's real server can't be had here.
// This file is its file service: stream tokens handed out over the control channel, and HTTP on
// this machine (download with Range/206 and 404 for a missing file, as network/DownloadFileBody.kt
// reads it; the upload the client sends with its token in X-File-Token).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fury.v3.Fury3
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class FileTokens {
    class Grant(val name: String, val upload: Boolean, val expires: Long)

    private val grants = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()

    fun issue(login: String, filename: String, upload: Boolean): Fury3.StreamToken {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        grants[token] = Grant(filename, upload, System.currentTimeMillis() + 3_600_000L)
        println("token ${if (upload) "upload" else "download"} $filename for $login")
        return Fury3.StreamToken.newBuilder().setFilename(filename).setToken(token).build()
    }

    fun grant(token: String?): Grant? = grants[token ?: ""]?.takeIf { it.expires > System.currentTimeMillis() }
}

/**
 * GET|HEAD /files/<name> (X-File-Token), also GET /stream-download/<token> (Authorization: Bearer).
 * PUT|POST /files/<name> with an upload token stores the body; "Content-Range: bytes a-b/total"
 * continues a partial upload at a (the bytes held so far, answered in Upload-Offset, also by HEAD).
 */
class FileService(host: String, port: Int, private val dir: File, private val tokens: FileTokens) {
    private val http = HttpServer.create(InetSocketAddress(host, port), 50)
    val port: Int get() = http.address.port

    fun start() {
        dir.mkdirs()
        http.createContext("/") { ex -> ex.use { serve(it) } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    fun stop() = http.stop(0)

    private fun safe(name: String) =
        name.isNotEmpty() && !name.contains('/') && !name.contains('\\') && !name.startsWith(".")

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val grant: FileTokens.Grant?
        val name: String
        if (path.startsWith("/stream-download/")) {
            grant = tokens.grant(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            name = grant?.name ?: ""
        } else if (path.startsWith("/files/")) {
            name = path.removePrefix("/files/")
            grant = tokens.grant(ex.requestHeaders.getFirst("X-File-Token"))
        } else return ex.sendResponseHeaders(404, -1)
        if (!safe(name)) return ex.sendResponseHeaders(400, -1)
        if (grant == null || grant.name != name) return ex.sendResponseHeaders(403, -1)
        val file = File(dir, name)
        when (ex.requestMethod) {
            "GET", "HEAD" -> if (grant.upload && ex.requestMethod == "HEAD") offset(ex, file) else download(ex, file)
            "PUT", "POST" -> if (grant.upload) upload(ex, file) else ex.sendResponseHeaders(403, -1)
            else -> ex.sendResponseHeaders(405, -1)
        }
    }

    private fun download(ex: HttpExchange, file: File) {
        if (!file.isFile) return ex.sendResponseHeaders(404, -1)
        val size = file.length()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        var from = 0L
        var to = size - 1
        if (range != null) {
            from = range.groupValues[1].toLong()
            if (range.groupValues[2].isNotEmpty()) to = minOf(to, range.groupValues[2].toLong())
            if (from >= size || from > to) {
                ex.responseHeaders.add("Content-Range", "bytes */$size")
                return ex.sendResponseHeaders(416, -1)
            }
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/$size")
        }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val length = to - from + 1
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (head || length == 0L) -1 else length)
        if (head) return
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n <= 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    private fun held(file: File): Long = if (file.isFile) file.length() else File(file.path + ".part").length()

    private fun offset(ex: HttpExchange, file: File) {
        ex.responseHeaders.add("Upload-Offset", held(file).toString())
        ex.sendResponseHeaders(200, -1)
    }

    private fun upload(ex: HttpExchange, file: File) = synchronized(file.name.intern()) {
        val part = File(file.path + ".part")
        val range = ex.requestHeaders.getFirst("Content-Range")?.let { Regex("bytes (\\d+)-\\d+/(\\d+)").matchEntire(it.trim()) }
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val total = range?.groupValues?.get(2)?.toLong()
        if (range != null && start != part.length()) {
            ex.responseHeaders.add("Upload-Offset", held(file).toString())
            return@synchronized ex.sendResponseHeaders(416, -1)
        }
        FileOutputStream(part, start > 0).use { ex.requestBody.copyTo(it) }
        if (total == null || part.length() >= total) {
            file.delete()
            part.renameTo(file)
        }
        ex.responseHeaders.add("Upload-Offset", held(file).toString())
        ex.sendResponseHeaders(if (file.isFile) 201 else 200, -1)
    }
}

private inline fun HttpExchange.use(block: (HttpExchange) -> Unit) {
    try { block(this) } catch (e: Exception) {
        println("http ${requestMethod} ${requestURI}: ${e.message}")
        try { sendResponseHeaders(500, -1) } catch (_: Exception) {}
    } finally { close() }
}
