/*
 * Runs FileTransferManager against an in-process JDK HttpServer acting as the file service, with
 * user.home moved to a temporary folder for the database. The manager's token callback hands out
 * ids 1, 2, 3 in turn and answers each on the scope with the token tok-<id>. Downloads and uploads
 * then go over HTTP. The tests check the files in the storage folder, the attachPath the manager
 * writes into the message row, and the exact list of requests the service logged.
 */
package network

import com.sun.net.httpserver.HttpServer
import data.AppDatabase
import data.MessageEntity
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass

/**
 * FileTransferManager as NetworkClient drives it: a token per file comes back through
 * onTokenReceived, and the transfer runs over HTTP against a small file service in the test.
 */
class FileTransferTest {
    companion object {
        @BeforeClass @JvmStatic
        fun home() {
            System.setProperty("user.home", Files.createTempDirectory("fury-ftm").toString())
        }
    }

    /** GET with Range and 206, 404 for a missing file, PUT stores the body; every request is logged. */
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Each entry is method, file name, token and Range header, for example "GET photo 1.bin tok-1
     * bytes=100000-"; a missing header prints as null.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * The number of GETs still to fail with 500. The decrement runs only when a request reaches
     * that branch, so PUTs never use it up, and the count going below zero does no harm.
     */
    private val failGets = AtomicInteger(0)
    /**
     * Port 0 on loopback gives each test instance its own free port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/files/") { ex ->
            val name = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/files/"), "UTF-8")
            val range = ex.requestHeaders.getFirst("Range")
            requests.add("${ex.requestMethod} $name ${ex.requestHeaders.getFirst("X-File-Token")} $range")
            val data = files[name]
            when {
                ex.requestMethod == "PUT" -> {
                    files[name] = ex.requestBody.readBytes()
                    ex.sendResponseHeaders(201, -1)
                }
                failGets.getAndDecrement() > 0 -> ex.sendResponseHeaders(500, -1)
                data == null -> ex.sendResponseHeaders(404, -1)
                range != null -> {
                    // Only the open form bytes=N- is parsed: with N = 100000 on a 300000-byte file
                    // the reply is 206 with Content-Range bytes 100000-299999/300000 and 200000
                    // body bytes.
                    val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                    ex.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
                    ex.sendResponseHeaders(206, (data.size - from).toLong())
                    ex.responseBody.write(data, from, data.size - from)
                }
                else -> {
                    ex.sendResponseHeaders(200, data.size.toLong())
                    ex.responseBody.write(data)
                }
            }
            // Closing the exchange ends the response, including the ones sent with no body.
            ex.close()
        }
        start()
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val storage = Files.createTempDirectory("fury-uploads").toFile()
    private val tokenIds = AtomicLong(0)
    /**
     * lateinit because the token callback passed to the constructor refers to ftm itself.
     */
    private lateinit var ftm: FileTransferManager
    private val dao get() = AppDatabase.getDatabase().dao()

    init {
        // Set before the manager is built, with the port the server was given.
        System.setProperty("fury.fileBaseUrl", "http://127.0.0.1:${server.address.port}")
        // The id is reported through onIdReady first, and the token follows from a separate
        // coroutine, so the manager always knows the id before its token comes in.
        ftm = FileTransferManager(scope, { true }, { _, _, onIdReady ->
            val id = tokenIds.incrementAndGet()
            onIdReady(id)
            scope.launch { ftm.onTokenReceived(id, "tok-$id") }
            id
        }, storage.path)
    }

    @AfterTest
    fun stop() {
        // Cancelling the scope stops any transfer still running before the server goes down.
        scope.cancel()
        server.stop(0)
    }

    /**
     * cond may suspend, so polling runs inside runBlocking; it is checked every 50 ms, and once
     * more at the end so that a timeout fails the test.
     */
    private fun waitFor(timeoutMs: Long = 5000, cond: suspend () -> Boolean) = runBlocking {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(cond(), "timed out")
    }

    private fun fileMessage(name: String) = runBlocking {
        // A random server id keeps rows from different tests apart in the shared database.
        dao.insertMessage(MessageEntity(serverId = Random.nextLong(1, Long.MAX_VALUE), chatId = "alice", sender = "alice",
            nickname = "alice", text = name, timestamp = System.currentTimeMillis(), msgType = "file"))
    }

    @Test
    fun downloadResumesFromItsPartFileAndMarksTheMessageLoaded() {
        val content = Random.nextBytes(300_000)
        files["photo 1.bin"] = content
        // The .part file holds the first 100000 bytes, so the only request expected asks for
        // bytes=100000- and the file is completed from there.
        File(storage, "photo 1.bin.part").writeBytes(content.copyOf(100_000))
        val msgId = fileMessage("photo 1.bin")

        ftm.addToDownloadQueue("photo 1.bin", msgId, "alice")

        // On completion the manager sets the row's attachPath to the file name.
        waitFor { dao.getMessageById(msgId)?.attachPath == "photo 1.bin" }
        assertContentEquals(content, File(storage, "photo 1.bin").readBytes())
        assertFalse(File(storage, "photo 1.bin.part").exists())
        assertEquals(listOf("GET photo 1.bin tok-1 bytes=100000-"), requests)
    }

    @Test
    fun missingFileEndsAsErrorAndAForcedRetryFetchesItOnceItIsThere() {
        val msgId = fileMessage("late.bin")

        ftm.addToDownloadQueue("late.bin", msgId, "alice")
        // A 404 ends the download with attachPath "ERR", and the name is remembered as missing on
        // the server.
        waitFor { dao.getMessageById(msgId)?.attachPath == "ERR" }
        assertTrue(ftm.isNotFoundOnServer("late.bin"))

        files["late.bin"] = byteArrayOf(1, 2, 3)
        // forceRetry makes the manager try again even though the name is marked missing.
        ftm.addToDownloadQueue("late.bin", msgId, "alice", forceRetry = true)
        waitFor { dao.getMessageById(msgId)?.attachPath == "late.bin" }
        assertContentEquals(byteArrayOf(1, 2, 3), File(storage, "late.bin").readBytes())
    }

    @Test
    fun serverErrorIsRetriedAfterTheBackoff() {
        files["flaky.bin"] = byteArrayOf(7)
        // The first GET fails with 500; the retry comes after a backoff, hence the longer wait
        // below.
        failGets.set(1)
        val msgId = fileMessage("flaky.bin")

        ftm.addToDownloadQueue("flaky.bin", msgId, "alice")

        waitFor(15_000) { dao.getMessageById(msgId)?.attachPath == "flaky.bin" }
        // Each attempt asks for a fresh token, so the retry carries tok-2.
        assertEquals(listOf("GET flaky.bin tok-1 null", "GET flaky.bin tok-2 null"), requests)
    }

    @Test
    fun uploadSendsTheFileWithItsStreamToken() {
        val content = Random.nextBytes(200_000)
        val local = File(storage, "voice.m4a").apply { writeBytes(content) }
        var result: Boolean? = null

        ftm.enqueueUpload("bob", local, "voice.m4a", "voice", 0) { result = it }

        waitFor { result != null }
        assertEquals(true, result)
        assertContentEquals(content, files["voice.m4a"])
        // A single PUT under the given name, with the first token and no Range.
        assertEquals(listOf("PUT voice.m4a tok-1 null"), requests)
    }

    @Test
    fun restoredPendingFileWithoutAnAttachPathUploadsTheFileItsTextNames() {
        val content = Random.nextBytes(50_000)
        File(storage, "note.pdf").writeBytes(content)
        // A pending file row sent by "Me" with no attachPath; its text is the only link to the
        // file in storage.
        runBlocking { dao.insertMessage(MessageEntity(chatId = "bob", sender = "Me", nickname = "Me", text = "note.pdf",
            timestamp = System.currentTimeMillis(), msgType = "file")) }

        // Rebuilding the queue from the database must find that row and upload storage/note.pdf.
        ftm.restoreUploadQueue()

        waitFor { files["note.pdf"] != null }
        assertContentEquals(content, files["note.pdf"])
    }
}
