/*
 * Runs the program's NetworkClient against a local server from stubs/server, started once for the
 * class on a daemon thread with only the account bob. Each test builds a new client on a fresh
 * scope, registers or logs in through the static credential fields and enableReconnect, and waits
 * on NetworkClient.connectionState. A Peer for bob talks raw Fury3 envelopes over its own
 * SecureNetLayer link, and what the client receives is checked in the database. Since the server
 * and the database stay up across tests, each test registers its own login (carol, frank, dave,
 * erin). The tear-down disconnects the client and cancels its scope.
 */
package network

import data.AppDatabase
import data.MessageEntity
import fury.v3.Fury3
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.BeforeClass

/**
 * NetworkClient as MainViewModel builds it, against the stand-in server (stubs/server) started in
 * this JVM; a second account speaks through the project's own SecureNetLayer and Fury3 envelopes.
 */
class NetworkClientTest {
    companion object {
        /**
         * Stored for the Peer, which connects on its own to the same port.
         */
        private var port = 0

        @BeforeClass @JvmStatic
        fun server() {
            // Set before anything opens the database or the settings, so every test writes under
            // this temporary home.
            System.setProperty("user.home", Files.createTempDirectory("fury-net").toString())
            fun free() = ServerSocket(0).use { it.localPort }
            port = free()
            // Three free ports for the main, file and media listeners; only bob exists up front,
            // and every other account is registered by a test.
            val args = arrayOf("--port", "$port", "--file-port", "${free()}", "--media-port", "${free()}", "--account", "bob:bobpass1")
            thread(isDaemon = true) { stubs.server.main(args) }
            System.setProperty("fury.server", "127.0.0.1:$port")
            // The client is given the public key of the identity in stubs/server/identity.pem.
            System.setProperty("fury.serverKey", stubs.server.Identity(File("stubs/server/identity.pem")).publicHex)
            val end = System.currentTimeMillis() + 10_000
            // Polls until the server accepts connections; check fails the setup after 10 s.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "stand-in server did not start" }
                Thread.sleep(50)
            }
            // Runs after user.home is set, so the directories are created under the temporary
            // home.
            utils.initDirs()
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The client is registered as the active service and started for each test instance.
     */
    private val client = NetworkClient(scope).apply { NetworkClient.setActiveService(this); start() }
    private val dao get() = AppDatabase.getDatabase().dao()

    @AfterTest
    fun stop() {
        client.disconnect()
        scope.cancel()
    }

    private suspend fun until(what: String, cond: suspend () -> Boolean) {
        // Reconnects back off for up to 30 s after failed attempts.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; delay(50) }
    }

    /**
     * Waits for connectionState to equal s, failing after 10 s.
     */
    private suspend fun state(s: String) = withTimeout(10_000) { NetworkClient.connectionState.first { it == s } }

    /** What MainViewModel.connectAndLogin / register set before enableReconnect. */
    private fun logIn(login: String, pass: String, register: Boolean = false) {
        // Registration fills reg_pass and reg_birth_year and leaves auth_pass null, while a plain
        // log-in does the reverse, so nothing from an earlier call lingers into the next attempt.
        if (register) utils.Prefs.putString("nickname", login.uppercase())
        NetworkClient.auth_login = login
        NetworkClient.auth_pass = if (register) null else pass
        NetworkClient.reg_pass = if (register) pass else null
        NetworkClient.reg_birth_year = if (register) 1990 else null
        client.enableReconnect()
    }

    /** The second account, over the raw transport. */
    private class Peer(login: String, pass: String) {
        val net = SecureNetLayer()
        init {
            // Blocks until bob's log-in is answered with AUTH_OK; any other result fails the test.
            runBlocking {
                check(net.connect("127.0.0.1", port))
                send { auth = Fury3.Auth.newBuilder().setLogin(login).setPassword(pass).setAppVersion(GlobalState.AppVer).build() }
                check(read(Fury3.Envelope.BodyCase.AUTH_RESULT).authResult.code == Fury3.AuthCode.AUTH_OK)
            }
        }
        suspend fun send(b: Fury3.Envelope.Builder.() -> Unit) = net.sendEncrypted(Fury3.Envelope.newBuilder().apply(b).build().toByteArray())
        /**
         * Envelopes of every other kind are discarded until one of `case` arrives; a closed link
         * raises an error.
         */
        suspend fun read(case: Fury3.Envelope.BodyCase): Fury3.Envelope {
            while (true) {
                val e = Fury3.Envelope.parseFrom(net.readMessage() ?: error("peer link closed"))
                if (e.bodyCase == case) return e
            }
        }
        /**
         * Returns the server id from the acknowledgement, which the tests then use to find or
         * target the message.
         */
        suspend fun message(to: String, guid: String, b: Fury3.SendMessage.Builder.() -> Unit): Long {
            send { sendMessage = Fury3.SendMessage.newBuilder().setTarget(to).setGuid(guid).apply(b).build() }
            return read(Fury3.Envelope.BodyCase.SEND_MESSAGE_ACK).sendMessageAck.serverId
        }
    }

    @Test
    fun registrationAndLogInReachOnlineAndAWrongPasswordFails() = runBlocking<Unit> {
        logIn("carol", "carolpw1", register = true)
        state("Online")
        assertEquals("carol", GlobalState.myLogin)
        assertTrue(utils.Prefs.hasAuth())
        client.disconnect()
        logIn("carol", "wrongpw1")
        // A wrong password ends in AUTH_FAIL, and logging in again with the right one reaches
        // Online.
        state("AUTH_FAIL")
        logIn("carol", "carolpw1")
        state("Online")
        // a taken login is refused
        client.disconnect()
        // Registering a login that is already taken ends in REG_FAIL_EXISTS.
        logIn("carol", "otherpw1", register = true)
        state("REG_FAIL_EXISTS")
    }

    @Test
    fun aChangedPasswordIsStoredAndUsedForTheNextLogInARefusedOneIsNot() = runBlocking<Unit> {
        logIn("frank", "frankpw1", register = true)
        state("Online")
        // Subscribed before the request is sent, so the result cannot be emitted before anyone
        // listens.
        val refused = async(start = CoroutineStart.UNDISPATCHED) { NetworkClient.passwordChangeResult.first() }
        client.changePassword("short")
        assertEquals("FAIL_VALIDATION", withTimeout(10_000) { refused.await() })
        // A password refused by validation leaves the stored one unchanged.
        assertEquals("frankpw1", utils.Prefs.getString("pass"))

        val done = async(start = CoroutineStart.UNDISPATCHED) { NetworkClient.passwordChangeResult.first() }
        client.changePassword("frankpw2")
        assertEquals("SUCCESS", withTimeout(10_000) { done.await() })
        assertEquals("frankpw2", utils.Prefs.getString("pass"))
        client.disconnect()
        // Reconnecting with no new credentials has to reach Online, now with the changed password.
        client.enableReconnect()
        state("Online")
    }

    @Test
    fun messagesFromAnotherAccountAreStoredEditedReactedToAndDeleted() = runBlocking<Unit> {
        logIn("dave", "davepw11", register = true)
        state("Online")
        val bob = Peer("bob", "bobpass1")
        val id = bob.message("dave", "m1") { msgType = Fury3.MsgType.MSG_TYPE_TEXT; body = "hello dave" }
        until("message stored") { dao.getMessageByServerId(id) != null }
        assertEquals("bob", dao.getMessageByServerId(id)!!.chatId)
        // Exactly one unread message from bob is expected, and its text becomes the preview.
        until("unread count") { dao.getContact("bob")?.unreadCount == 1 }
        assertEquals("hello dave", dao.getContact("bob")!!.lastMessage)

        bob.message("dave", "m2") { msgType = Fury3.MsgType.MSG_TYPE_EDIT; edit = Fury3.EditBody.newBuilder().setTargetId(id).setNewText("edited").build() }
        until("edit applied") { dao.getMessageByServerId(id)?.text == "edited" }
        bob.message("dave", "m3") { msgType = Fury3.MsgType.MSG_TYPE_REACTION; reaction = Fury3.ReactionBody.newBuilder().setTargetId(id).setEmoji("👍").build() }
        until("reaction applied") { dao.getReaction(id, "bob")?.emoji == "👍" }
        bob.message("dave", "m4") { msgType = Fury3.MsgType.MSG_TYPE_DELETE; delete = Fury3.DeleteBody.newBuilder().setTargetId(id).build() }
        until("delete applied") { dao.getMessageByServerId(id) == null }
        // Deleting bob's only message leaves the preview empty.
        until("preview cleared") { dao.getContact("bob")!!.lastMessage == "" }

        // the other way: a stored row is sent, acknowledged, and read marks come back
        val out = MessageEntity(chatId = "bob", sender = "Me", nickname = "", text = "hi bob", timestamp = System.currentTimeMillis())
        // insertMessageAndSetId fills in localId, which the acknowledgement is then matched
        // against.
        dao.insertMessageAndSetId(out)
        client.sendMessage(out)
        val got = bob.read(Fury3.Envelope.BodyCase.MESSAGE).message
        assertEquals("hi bob", got.body)
        until("acknowledged") { dao.getMessageById(out.localId)?.serverId == got.serverId }
        bob.send { markRead = Fury3.MarkRead.newBuilder().setServerId(got.serverId).setChatId("dave").build() }
        // bob's read mark turns the stored status to 2.
        until("read by bob") { dao.getMessageById(out.localId)?.status == 2 }
    }

    @Test
    fun aDroppedConnectionComesBackAndHistorySyncFillsAGap() = runBlocking<Unit> {
        logIn("erin", "erinpw11", register = true)
        state("Online")
        val bob = Peer("bob", "bobpass1")
        // connEpoch grows with each new connection, so a higher value after closing the transport
        // shows the client reconnected on its own.
        val epoch = client.connEpoch
        client.netLayer.close()
        until("reconnected") { client.connEpoch > epoch && NetworkClient.connectionState.value == "Online" }
        // A session the server does not know is refused once, and the next connect is a fresh one.
        val stale = SecureNetLayer().apply { check(connect("127.0.0.1", port)); rememberSession(424242) }
        assertEquals(SecureNetLayer.ResumeOutcome.REJECTED, stale.resume("127.0.0.1", port))
        assertFalse(stale.canResume)

        // while erin is away, bob writes; the next log-in brings it in through history sync
        client.disconnect()
        // bob writes while erin is disconnected, so the message can only arrive through history
        // sync at the next log-in.
        val id = bob.message("erin", "s1") { msgType = Fury3.MsgType.MSG_TYPE_TEXT; body = "while away" }
        logIn("erin", "erinpw11")
        state("Online")
        until("synced") { dao.getMessageByServerId(id)?.text == "while away" }
        // syncEvent returns to 0 once the sync has finished.
        until("sync finished") { NetworkClient.syncEvent.value == 0L }
    }
}
