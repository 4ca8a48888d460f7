/*
 * Runs whole calls between two logged-in accounts on a local server from stubs/server, started in
 * this JVM with three accounts. alice is the program's NetworkClient with a CallHandler on top;
 * bob is a Peer, a bare SecureNetLayer session whose incoming envelopes feed his own CallManager
 * and whose outgoing envelopes come from it. Both sides record every call status they emit. Each
 * test drives one side and waits on the states, statuses and engine counters of both. After each
 * test the tear-down waits for both managers and the handler to be idle and clears the status
 * lists, so the connections set up once carry over cleanly into the next test.
 */
package network

import com.calsalio.messenger.CallHandler
import fury.v3.Fury3
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import stubs.server.Identity

/**
 * Calls between two accounts through the stand-in server (stubs/server): alice is the program, its
 * NetworkClient and the CallHandler the call screen shows; bob is a second session on
 * SecureNetLayer whose envelopes drive his own CallManager.
 */
class CallFlowTest {

    /** The second account: one SecureNetLayer session, the server's call envelopes handed to [calls]. */
    class Peer(login: String, password: String) {
        /**
         * SupervisorJob keeps one failed send or read from cancelling the rest of bob's
         * coroutines.
         */
        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        private val net = SecureNetLayer()
        /**
         * The manager passes a builder block; it is applied to a new envelope, which is sent
         * encrypted on bob's own link in a launched coroutine, so the manager never waits on the
         * network.
         */
        val calls = CallManager(scope, { b ->
            scope.launch { net.sendEncrypted(Fury3.Envelope.newBuilder().apply(b).build().toByteArray()) }
        })
        /**
         * Subscribed before the reader loop starts, so bob's statuses are recorded from the first
         * call on.
         */
        val statuses = statusesOf(calls, scope)
        /**
         * Volatile because the reader coroutine writes it on an IO thread while waitFor polls it
         * from the test thread.
         */
        @Volatile var online = false

        init {
            val server = Config.currentServer()
            runBlocking {
                assertTrue(net.connect(server.SERVER_IP, server.SERVER_PORT), "bob: no connection")
                net.sendEncrypted(Fury3.Envelope.newBuilder().setReqId(1).setAuth(
                    Fury3.Auth.newBuilder().setLogin(login).setPassword(password).setAppVersion(GlobalState.AppVer)
                ).build().toByteArray())
            }
            // Every envelope is handed to the call manager; an auth result also sets `online`. A
            // null read, when the link closes, ends the loop.
            scope.launch {
                while (true) {
                    val env = Fury3.Envelope.parseFrom(net.readMessage() ?: break)
                    if (env.hasAuthResult()) online = env.authResult.code == Fury3.AuthCode.AUTH_OK
                    calls.handleEnvelope(env)
                }
            }
            // The constructor returns only once the server has accepted the login, so bob can be
            // called from the first test on.
            waitFor { online }
        }
    }

    companion object {
        private val home = Files.createTempDirectory("fury-calls").toFile()
        private lateinit var alice: NetworkClient
        private lateinit var handler: CallHandler
        private lateinit var bob: Peer
        private lateinit var aliceStatuses: MutableList<String>

        /**
         * Binds port 0 so the OS picks a free port, then closes the socket and passes the number
         * on.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        fun statusesOf(calls: CallManager, scope: CoroutineScope): MutableList<String> =
            CopyOnWriteArrayList<String>().also { list -> scope.launch(start = CoroutineStart.UNDISPATCHED) { calls.callStatusFlow.collect { list.add(it) } } }

        /**
         * Polls every 20 ms until cond holds or ms pass, then checks once more, so a timeout fails
         * the test instead of returning quietly.
         */
        fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(cond(), "timed out")
        }

        @BeforeClass @JvmStatic
        fun start() {
            val port = freePort()
            // A free UDP port for the server's media relay; the client is given the same port
            // through fury.audioPort.
            val mediaPort = DatagramSocket().use { it.localPort }
            // All four properties are set before any client object is built, so the client finds
            // the local server, its media port and its public key.
            System.setProperty("user.home", home.path)
            System.setProperty("fury.server", "127.0.0.1:$port")
            System.setProperty("fury.audioPort", "$mediaPort")
            System.setProperty("fury.serverKey", Identity(File("stubs/server/identity.pem")).publicHex)
            // A daemon thread, so the server does not keep the JVM alive. carol has an account but
            // never logs in, which the offline test relies on.
            Thread {
                stubs.server.main(arrayOf("--port", "$port", "--file-port", "${freePort()}", "--media-port", "$mediaPort",
                    "--account", "alice:alicepass", "--account", "bob:bobpass", "--account", "carol:carolpass"))
            }.apply { isDaemon = true; start() }
            // Waits until the server accepts TCP connections before any client connects.
            waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }

            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            alice = NetworkClient(scope).apply { NetworkClient.setActiveService(this); start() }
            handler = CallHandler(scope).apply { startCallThread() }
            aliceStatuses = statusesOf(alice.callManager, alice.scope)
            // Credentials are set before enableReconnect, and the wait below ends once the log-in
            // reaches Online.
            NetworkClient.auth_login = "alice"
            NetworkClient.auth_pass = "alicepass"
            alice.enableReconnect()
            waitFor { NetworkClient.connectionState.value == "Online" }
            // bob logs in only once alice is online, so either side can call the other from the
            // first test on.
            bob = Peer("bob", "bobpass")
        }
    }

    /**
     * Idle means no active call, a zero call id and no pending incoming packet.
     */
    private fun idle(calls: CallManager) = !calls.isActive && calls.activeCallId == 0L && calls.currentIncomingCallPacket == null

    @After
    fun bothIdle() {
        // Waits for both sides and the handler to return to idle with the call screen hidden
        // before the status lists are cleared, so late statuses from this test never leak into the
        // next one.
        waitFor { idle(alice.callManager) && idle(bob.calls) && handler.currentCallState == "IDLE" && !handler.isCallUiShown }
        aliceStatuses.clear()
        bob.statuses.clear()
    }

    @Test
    fun acceptedCallCarriesAudioThroughTheRelayAndAHangUpEndsBothSides() {
        handler.startCall("bob")
        waitFor { handler.currentCallState == "RINGING" && bob.calls.currentIncomingCallPacket != null }
        assertEquals("alice", bob.calls.currentIncomingCallPacket!!.caller)
        bob.calls.acceptCall()

        waitFor { handler.currentCallState == "ACTIVE" && alice.callManager.isActive && bob.calls.isActive }
        val id = handler.activeCallId
        // The caller sees RINGING and then STARTED_ followed by the call id, for example STARTED_5
        // for id 5; the callee bob only sees STARTED.
        assertEquals(listOf("RINGING", "STARTED_$id"), aliceStatuses)
        assertEquals(listOf("STARTED_$id"), bob.statuses)
        // Each side's call target is the other login.
        assertEquals("bob" to "alice", alice.callManager.activeCallTarget to bob.calls.activeCallTarget)
        // Each engine has played packets the other one recorded.
        waitFor { alice.callManager.audioEngine!!.maxSeqSeen > 0 && bob.calls.audioEngine!!.maxSeqSeen > 0 }
        // A duration of at least one second shows the handler's call timer runs while the call is
        // ACTIVE.
        waitFor { handler.callDurationSeconds >= 1 }

        handler.endCall()
        // A hang-up from alice must end the call on bob's side as well as her own.
        waitFor { "ENDED" in bob.statuses && !bob.calls.isActive && "ENDED" in aliceStatuses }
    }

    @Test
    fun rejectedCallEndsBothSides() {
        bob.calls.startOutgoingCall("alice")
        // bob's call must reach the handler as INCOMING, with the call screen shown and bob as the
        // target, before alice rejects it.
        waitFor { handler.currentCallState == "INCOMING" && handler.isCallUiShown && handler.callTarget == "bob" }
        handler.rejectCall()
        waitFor { "ENDED" in bob.statuses && "ENDED" in aliceStatuses }
    }

    @Test
    fun unansweredCallEndsAsMissedAfterTheTimeout() {
        bob.calls.startOutgoingCall("alice")
        waitFor { handler.currentCallState == "INCOMING" }
        val rang = System.currentTimeMillis()
        // Waits up to the incoming-call timeout plus 10 s of slack; the check below needs at least
        // the timeout minus 1 s to have passed, so a call that ends as missed too early fails.
        waitFor(Config.CALL_INCOMING_TIMEOUT_MS + 10_000) { "MISSED" in aliceStatuses && "ENDED" in bob.statuses }
        assertTrue(System.currentTimeMillis() - rang >= Config.CALL_INCOMING_TIMEOUT_MS - 1000)
    }

    @Test
    fun callToAnOfflineAccountEndsAsOffline() {
        handler.startCall("carol")
        // carol has no session, so the server answers OFFLINE, and alice never reaches RINGING.
        waitFor { "OFFLINE" in aliceStatuses }
        assertTrue("RINGING" !in aliceStatuses)
    }
}
