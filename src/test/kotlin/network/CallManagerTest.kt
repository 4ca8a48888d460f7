/*
 * Drives a CallManager with hand-built server envelopes and no network: its send callback only
 * stores each outgoing envelope in `sent`, and a collector records every call status it emits.
 * Tests feed envelopes through handleEnvelope and then poll `sent`, the manager's fields or the
 * recorded statuses, since the manager acts asynchronously. After each test cleanup() ends any
 * call, a short pause lets the asynchronous stop run, and the scope is cancelled.
 */
package network

import fury.v3.Fury3
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** CallManager fed with the server's envelopes, as NetworkClient hands them on. */
class CallManagerTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own scope, manager and
     * lists.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val sent = CopyOnWriteArrayList<Fury3.Envelope>()
    /**
     * The builder block the manager passes is applied to a new envelope, which is only stored.
     */
    private val calls = CallManager(scope, { build -> sent.add(Fury3.Envelope.newBuilder().apply(build).build()) })
    private val statuses = CopyOnWriteArrayList<String>()

    init {
        // Launched in the constructor, before any test step feeds an envelope; it is not
        // UNDISPATCHED, so collecting starts shortly afterwards on an IO thread.
        scope.launch { calls.callStatusFlow.collect { statuses.add(it) } }
    }

    @AfterTest
    fun stop() {
        calls.cleanup()
        // Gives asynchronous work started by cleanup() time to run before the scope is cancelled.
        Thread.sleep(200)
        scope.cancel()
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(cond(), "timed out")
    }

    /**
     * Brings the manager to an active call as the callee: bob's offer with id 7, an accept, then
     * the server's CallStarted with the same id. Each step waits for the previous one to take
     * effect.
     */
    private fun startAcceptedCall() = runBlocking {
        calls.handleEnvelope(Fury3.Envelope.newBuilder().setCallIncoming(
            Fury3.CallIncoming.newBuilder().setCaller("bob").setCallId(7).setMediaHost("127.0.0.1")).build())
        waitFor { calls.currentIncomingCallPacket != null }
        calls.acceptCall()
        waitFor { sent.any { it.hasCallAccept() } }
        calls.handleEnvelope(Fury3.Envelope.newBuilder().setCallStarted(
            Fury3.CallStarted.newBuilder().setCallId(7).setTarget("bob")).build())
        waitFor { calls.isActive }
    }

    @Test
    fun acceptedCallStartsTheEngineAndTheRemoteHangupEndsIt() {
        startAcceptedCall()
        val accept = sent.single { it.hasCallAccept() }.callAccept
        // The accept goes back to the caller bob with the call id he offered, 7.
        assertEquals("bob" to 7L, accept.target to accept.callId)
        assertEquals("bob", calls.activeCallTarget)

        runBlocking { calls.handleEnvelope(Fury3.Envelope.newBuilder().setCallEnded(Fury3.CallEnded.getDefaultInstance()).build()) }
        // The engine stops asynchronously after ENDED is emitted.
        waitFor { !calls.isActive && calls.activeCallId == 0L && "ENDED" in statuses }
        // Exactly two statuses: a callee sees no RINGING, and STARTED carries the call id 7.
        assertEquals(listOf("STARTED_7", "ENDED"), statuses)
    }

    @Test
    fun videoOnWithoutACameraReportsTheVideoError() {
        startAcceptedCall()
        val error = runBlocking {
            // UNDISPATCHED subscribes to videoErrorFlow before setVideoEnabled runs, so an error
            // emitted at once is still caught.
            val pending = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(15_000) { calls.videoErrorFlow.first() } }
            calls.setVideoEnabled(true)
            pending.await()
        }
        assertTrue(error.isNotEmpty())
        // After the failure the local video flag falls back to off, both in the field and in the
        // state flow.
        waitFor { !calls.isLocalVideoEnabled }
        assertFalse(calls.localVideoEnabledFlow.value)
    }

    @Test
    fun aSecondCallWhileTheFirstStillRingsIsAnsweredBusy() = runBlocking {
        calls.handleEnvelope(Fury3.Envelope.newBuilder().setCallIncoming(
            Fury3.CallIncoming.newBuilder().setCaller("bob").setCallId(7).setMediaHost("127.0.0.1")).build())
        waitFor { calls.currentIncomingCallPacket != null }
        // A second offer, from carol with id 8, arrives while bob's call still rings.
        calls.handleEnvelope(Fury3.Envelope.newBuilder().setCallIncoming(
            Fury3.CallIncoming.newBuilder().setCaller("carol").setCallId(8).setMediaHost("127.0.0.1")).build())
        waitFor { sent.any { it.hasCallEnd() } }
        val end = sent.single { it.hasCallEnd() }.callEnd
        // The busy answer is a CallEnd to carol with her call id 8, and bob's offer stays pending.
        assertEquals("carol" to 8L, end.target to end.callId)
        assertEquals("bob", calls.currentIncomingCallPacket?.caller)
    }

    @Test
    fun cleanupDuringACallStopsItsEngine() {
        startAcceptedCall()
        val engine = calls.audioEngine
        // Waiting until this call's engine is AudioCallEngine.activeCall first means the later
        // null can only come from the stop that cleanup() triggers.
        waitFor { AudioCallEngine.activeCall == engine }
        calls.cleanup()
        // A stopped engine is no longer the active call.
        waitFor { AudioCallEngine.activeCall == null }
    }
}
