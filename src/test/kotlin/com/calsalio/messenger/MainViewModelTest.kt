/*
 * Tests MainViewModel end to end against the server from startStandIn, which runs once per class
 * with six accounts. The tests cover login, switching accounts, messages, tabs, file transfer and
 * voice recording. Every model comes from model(), which records it so cleanup can cancel each
 * one, wait for its jobs, then wipe prefs, the database and the global login and open-chat state.
 * Other accounts are played by Peer, which speaks the wire protocol over SecureNetLayer. A daemon
 * thread feeds a fifo that the sound system reads as the microphone, and the voice test loads a
 * tone into micSound for it to send.
 */
package com.calsalio.messenger

import data.AppDatabase
import fury.v3.Fury3
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import network.GlobalState
import network.SecureNetLayer
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import utils.Prefs

/** MainViewModel as the program builds it, against the stand-in server (stubs/server) on this machine. */
class MainViewModelTest {
    companion object {
        private lateinit var standIn: stubs.server.StandIn

        @BeforeClass @JvmStatic
        fun serverAndHome() {
            // Set before initDirs and the server, so the directories they create sit in a fresh
            // temporary home.
            System.setProperty("user.home", Files.createTempDirectory("fury-vm").toString())
            standIn = startStandIn("alice:secret1", "bob:secret2", "carol:secret3", "dave:secret4", "erin:secret5", "frank:secret6")
            utils.initDirs()
            // Started before any test so the fifo already has a writer when any sound line is
            // first opened.
            feedMicrophone()
        }

        /** What the microphone sends next; silence once it is used up. */
        @Volatile private var micSound: ByteBuffer = ByteBuffer.allocate(0)

        /**
         * Feeds FURY_MIC_RAW, a fifo that stubs/asound/filemic.conf reads as the microphone, at the pace
         * of a real one. It runs from the start: Java Sound probes the microphone on the first use of
         * any sound line (a notification tone too), and a fifo with no writer would hold that probe.
         */
        private fun feedMicrophone() {
            // The environment variable gives the fifo's path; without it the class fails at once.
            val fifo = File(System.getenv("FURY_MIC_RAW") ?: error("run through the file-fed-mic execution"))
            // Any leftover file at that path is removed so mkfifo can create the fifo; a zero exit
            // code means it did.
            fifo.delete()
            assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
            thread(isDaemon = true) {
                // every opening of the device opens the fifo anew
                while (true) runCatching {
                    FileOutputStream(fifo).use { out ->
                        val opened = System.nanoTime()
                        var fed = 0L
                        while (true) {
                            // 4096-byte writes match the device's reads, so each read takes whole samples
                            val chunk = ByteArray(4096)
                            // Only whole chunks are taken from micSound; when fewer than 4096
                            // bytes remain, the chunk stays zeros and the device hears silence.
                            // The 264600-byte tone gives 64 full chunks, and its last 1176 bytes
                            // are not sent.
                            micSound.let { if (it.remaining() >= chunk.size) it.get(chunk) }
                            out.write(chunk)
                            fed += chunk.size
                            // Paces the writes at 88200 bytes a second, that is 44100 two-byte
                            // samples, by sleeping until the moment the bytes fed so far are due.
                            // After the first chunk that moment is 4096e9/88200 ns, about 46 ms,
                            // after opening; if 10 ms have passed it sleeps 36 ms, and when it is
                            // behind it does not sleep.
                            Thread.sleep(maxOf(0L, (opened + fed * 1_000_000_000L / 88200 - System.nanoTime()) / 1_000_000))
                        }
                    }
                }
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() = standIn.stop()
    }

    /**
     * Every model built in the current test, so cleanup reaches each one.
     */
    private val models = mutableListOf<MainViewModel>()

    private fun model() = MainViewModel().also { models += it }

    @After
    fun cleanup() {
        models.forEach { it.onCleanup() }
        // a query still running in a cancelled model would meet the database closing under it
        runBlocking { withTimeoutOrNull(5_000) { models.forEach { it.scope.coroutineContext.job.join() } } }
        Prefs.clear()
        // The database and global state are reset only after the jobs have ended, so the next test
        // starts with no data and no logged-in account.
        AppDatabase.recreate()
        GlobalState.myLogin = ""
        GlobalState.currentOpenChatId.value = ""
    }

    /**
     * Polls cond every 50 ms for up to 15 s. Any exception, whether the timeout or one thrown by
     * cond, becomes an AssertionError naming what was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = runBlocking {
        try {
            withTimeout(15_000) { while (!cond()) delay(50) }
        } catch (e: Exception) {
            throw AssertionError("timed out waiting for $what")
        }
    }

    /**
     * Returns a model that has called connectAndLogin and reports isLoggedIn, or fails after the
     * wait.
     */
    private fun loggedIn(login: String, pass: String) = model().apply {
        connectAndLogin(login, pass)
        waitFor("$login online") { isLoggedIn }
    }

    /** A second account talking to the server over the program's own transport. */
    private class Peer(login: String, pass: String) {
        /**
         * A connection of its own, separate from any model, so it sends and receives as the other
         * account.
         */
        val net = SecureNetLayer()
        init {
            // Connects to the server's chat port on loopback and logs in; the test fails unless
            // the first AUTH_RESULT carries AUTH_OK.
            assertTrue(runBlocking { net.connect("127.0.0.1", standIn.port) })
            send { auth = Fury3.Auth.newBuilder().setLogin(login).setPassword(pass).setAppVersion(GlobalState.AppVer).build() }
            assertEquals(Fury3.AuthCode.AUTH_OK, await(Fury3.Envelope.BodyCase.AUTH_RESULT).authResult.code)
        }
        /**
         * Applies the builder block to a new envelope and sends it encrypted, blocking until the
         * send returns.
         */
        fun send(b: Fury3.Envelope.Builder.() -> Unit) = runBlocking { net.sendEncrypted(Fury3.Envelope.newBuilder().apply(b).build().toByteArray()) }
        fun await(case: Fury3.Envelope.BodyCase): Fury3.Envelope = runBlocking {
            var env: Fury3.Envelope
            // Throws away envelopes of every other body case until the wanted one arrives; if the
            // link closes first, readMessage gives null and this throws.
            do env = Fury3.Envelope.parseFrom(net.readMessage() ?: error("link closed")) while (env.bodyCase != case)
            env
        }
        fun message(to: String, b: Fury3.SendMessage.Builder.() -> Unit) {
            // Each message gets a fresh random guid, while the local id is always 1; the call
            // returns only after the server's SEND_MESSAGE_ACK.
            send { sendMessage = Fury3.SendMessage.newBuilder().setTarget(to).setLocalId(1).setGuid(UUID.randomUUID().toString()).apply(b).build() }
            await(Fury3.Envelope.BodyCase.SEND_MESSAGE_ACK)
        }
        /**
         * Names the files only, so each one must already sit in the server's files directory for
         * the receiver to fetch it.
         */
        fun files(to: String, vararg names: String) = message(to) {
            msgType = Fury3.MsgType.MSG_TYPE_COMPLEX
            complex = Fury3.ComplexBody.newBuilder().apply {
                names.forEach { addFiles(Fury3.ComplexFile.newBuilder().setName(it).setType(Fury3.ComplexFileType.COMPLEX_FILE_FILE)) }
            }.build()
        }
    }

    /**
     * Logs in as another account just to send one text, then closes that link.
     */
    private fun sendAs(login: String, pass: String, to: String, text: String) = Peer(login, pass).run {
        message(to) { msgType = Fury3.MsgType.MSG_TYPE_TEXT; body = text }
        net.close()
    }

    @Test
    fun wrongPasswordSetsLoginErrorAndTheRightOneLogsIn() {
        val vm = model()
        vm.connectAndLogin("bob", "nope")
        // A wrong password must set loginError and leave the model logged out.
        waitFor("login error") { vm.loginError != null }
        assertFalse(vm.isLoggedIn)

        // The same model retries with the right password, and the earlier error must be cleared on
        // success.
        vm.connectAndLogin("bob", "secret2")
        waitFor("bob online") { vm.isLoggedIn }
        assertNull(vm.loginError)
        assertEquals("Online", vm.connectionStatus)
    }

    @Test
    fun anotherAccountAsksForAFreshModelWithTheOldDataWiped() {
        val vm = loggedIn("alice", "secret1")
        vm.createTab("old")
        // Waits until the tab is stored, so the wipe checked below has something to remove.
        waitFor("tab stored") { runBlocking { vm.dao.getTabsList().isNotEmpty() } }

        vm.connectAndLogin("carol", "secret3")
        // Logging in as another account on a used model does not switch in place: the model asks
        // to be replaced, with the new login already saved in Prefs.
        waitFor("replace request") { vm.replaceViewModelRequested }
        assertEquals("carol", Prefs.getString("login"))
        val fresh = model()
        // The replacement sees none of alice's tabs and is never told to connect, so it must log
        // in as carol from what was saved.
        assertTrue(runBlocking { fresh.dao.getTabsList().isEmpty() })
        waitFor("carol online") { fresh.isLoggedIn }
    }

    @Test
    fun sentTextIsStoredAndReachesTheServer() {
        val vm = loggedIn("alice", "secret1")
        // The spaces around the text must be trimmed before storing, leaving hello bob.
        vm.sendMessage("bob", "  hello bob ")
        // A server id above zero on the stored row shows the server acknowledged the message; null
        // or 0 keeps the wait going.
        waitFor("server id") { runBlocking { vm.dao.getLastMessage("bob")?.serverId ?: 0L } > 0L }
        val stored = runBlocking { vm.dao.getLastMessage("bob") }!!
        assertEquals("hello bob", stored.text)
        assertEquals("Me", stored.sender)
    }

    @Test
    fun incomingMessageUpdatesPreviewAndUnreadUntilRead() {
        val vm = loggedIn("alice", "secret1")
        sendAs("bob", "secret2", "alice", "ping from bob")
        // Reads the contacts flow until bob appears with one unread message, then takes bob's
        // entry from that list.
        val bob = runBlocking { withTimeout(15_000) { vm.contacts.first { l -> l.any { it.login == "bob" && it.unreadCount == 1 } } } }
            .first { it.login == "bob" }
        assertTrue("ping from bob" in bob.lastMessage, bob.lastMessage)

        // Marking the chat read must bring bob's unread count back to zero in the flow.
        vm.markChatAsRead("bob")
        runBlocking { withTimeout(15_000) { vm.contacts.first { l -> l.any { it.login == "bob" && it.unreadCount == 0 } } } }
    }

    @Test
    fun createdRenamedTabWithAMemberShowsInUiTabs() {
        val vm = loggedIn("alice", "secret1")
        vm.checkAndAddContact("carol")
        // carol must be a contact before she can be put in a tab.
        waitFor("contact added") { vm.contactAddedSuccess }

        vm.createTab("work")
        // Tab names come back in capitals: work is found as WORK, and job later as JOB.
        val tab = runBlocking { withTimeout(15_000) { vm.uiTabs.first { t -> t.any { it.name == "WORK" } } } }.first { it.name == "WORK" }
        vm.renameTab(tab.id, "job")
        vm.toggleContactInTab("carol", tab.id, true)
        val tabs = runBlocking { withTimeout(15_000) { vm.uiTabs.first { t -> t.any { it.name == "JOB" && it.contacts.any { c -> c.login == "carol" } } } } }
        // The catch-all tab has id -1 and comes first, followed by the new tab.
        assertEquals(listOf(-1L, tab.id), tabs.map { it.id })
        assertTrue(tabs[0].contacts.none { it.login == "carol" }, "a contact in a tab leaves the catch-all tab")
    }

    @Test
    fun imageAndFileSentAreCompressedUploadedAndReachTheOtherAccount() {
        // erin connects before dave logs in, then reads the envelopes sent to her.
        val erin = Peer("erin", "secret5")
        val vm = loggedIn("dave", "secret4")
        val dir = Files.createTempDirectory("fury-send").toFile()
        // noise keeps the PNG over the 800 KB at which images are compressed
        val image = File(dir, "wide.png").also { f ->
            val img = BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB)
            // Random pixels leave PNG little to compress, and the fixed seed 7 gives the same
            // image on every run.
            val rnd = Random(7)
            for (x in 0 until 2000) for (y in 0 until 1000) img.setRGB(x, y, rnd.nextInt())
            ImageIO.write(img, "png", f)
        }
        val doc = File(dir, "notes.txt").apply { writeText("attached notes") }
        vm.sendComplexMessage("erin", "смотри", listOf(image, doc))

        // Reads erin's MESSAGE envelopes, skipping any without a complex body, until the one
        // carrying the files arrives.
        val got = generateSequence { erin.await(Fury3.Envelope.BodyCase.MESSAGE).message }.first { it.hasComplex() }.complex
        assertEquals("смотри", got.text)
        // The names in the message point into the server's files directory: the image first, then
        // the text file, in the order they were sent.
        val (sentImage, sentDoc) = got.filesList.map { File(standIn.filesDir, it.name) }
        waitFor("both files on the server") { sentImage.length() > 0 && sentDoc.length() > 0 }
        // The 2000-pixel-wide image must arrive 1280 pixels wide.
        assertEquals(1280, ImageIO.read(sentImage).width)
        assertEquals("attached notes", sentDoc.readText())
        // Once both uploads finish, the sender's stored message is marked ALL_LOADED.
        waitFor("marked loaded") { runBlocking { vm.dao.getLastMessage("erin")?.attachPath } == "ALL_LOADED" }
    }

    @Test
    fun receivedFilesDownloadAndAMissingOneLoadsOnRetry() {
        val vm = loggedIn("dave", "secret4")
        val frank = Peer("frank", "secret6")
        // The file is put on the server before frank names it, so dave's download can succeed
        // straight away.
        File(standIn.filesDir, "report.txt").writeText("report body")
        frank.files("dave", "report.txt")
        waitFor("downloaded and marked loaded") { runBlocking { vm.dao.getLastMessage("frank")?.attachPath } == "ALL_LOADED" }
        assertEquals("report body", File(GlobalState.uploadsDir, "report.txt").readText())

        // late.txt is not yet on the server, so the download must fail and the stored attachPath
        // must start with ERR.
        frank.files("dave", "late.txt")
        waitFor("missing file ends as ERR") { runBlocking { vm.dao.getLastMessage("frank")?.attachPath }?.startsWith("ERR") == true }
        File(standIn.filesDir, "late.txt").writeText("late body")
        // Retries with the stored message after the file appears; the download must then complete
        // into uploadsDir.
        vm.retryFailedDownload(runBlocking { vm.dao.getLastMessage("frank") }!!)
        waitFor("fetched on retry") { runBlocking { vm.dao.getLastMessage("frank")?.attachPath } == "ALL_LOADED" }
        assertEquals("late body", File(GlobalState.uploadsDir, "late.txt").readText())
    }

    @Test
    fun voiceMessageRecordedFromTheMicrophoneIsSentAndPlaysWithItsLength() {
        // Three seconds of a 440 Hz tone as 16-bit little-endian mono at 44100 samples a second,
        // 264600 bytes. flip readies the buffer for reading, and the feeder thread takes it from
        // here.
        micSound = ByteBuffer.allocate(44100 * 2 * 3).order(ByteOrder.LITTLE_ENDIAN).apply {
            for (i in 0 until 44100 * 3) putShort((8000 * sin(2 * PI * 440 * i / 44100)).toInt().toShort())
            flip()
        }
        val erin = Peer("erin", "secret5")
        val vm = loggedIn("frank", "secret6")
        vm.startRecording("erin")
        // Records for 2.5 s of real time while the feeder streams the tone.
        Thread.sleep(2500)
        val voice = vm.stopRecording()!!
        vm.sendVoiceMessage("erin", voice)

        // The voice message's body is the recorded file's name.
        val name = generateSequence { erin.await(Fury3.Envelope.BodyCase.MESSAGE).message }.first { it.msgType == Fury3.MsgType.MSG_TYPE_VOICE }.body
        assertEquals(voice.name, name)
        // Equal lengths on disk mean the upload is complete.
        waitFor("voice on the server") { File(standIn.filesDir, name).length() == voice.length() }
        // 1L is only the message id the player reports while this file plays.
        vm.playVoice(1L, voice.path)
        waitFor("playing") { vm.playerTotalDuration > 0 && vm.playerCurrentTime > 0 }
        // 2.5 s of recording, plus what the device buffered before the recorder read it and, on a
        // busy machine, some repeated reads (an unpaced device gives minutes)
        val recorded = FFmpegFrameGrabber(voice).run { start(); lengthInTime / 1000 }
        assertTrue(recorded in 2000L..10_000L, "recorded $recorded ms")
        // The player's reported duration must match the file's own length within 100 ms.
        assertTrue(abs(vm.playerTotalDuration - recorded) < 100, "plays ${vm.playerTotalDuration} ms of $recorded")
    }
}
