/*
 * Runs the signalling and media lifecycle of one call at a time. Server envelopes enter through
 * handleEnvelope and go to the handlers for incoming, started, ended and status events. UI actions
 * (start, accept, reject, end) send envelopes through sendRpc. Every handler that changes the call
 * takes callStateMutex. The current call is an immutable CallState swapped in an AtomicReference,
 * and currentIncomingCallPacket holds a ringing inbound call. CALL_STARTED creates and starts an
 * AudioCallEngine, and stopEngineInternal tears it and local video down and resets state. Results
 * reach the UI through the flows, with callStatusFlow carrying strings such as "RINGING",
 * "STARTED_<id>", "ENDED" and "MISSED".
 */
package network

import fury.v3.Fury3
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * sendRpc receives a lambda that fills one Fury3 envelope builder. onCallModeChanged gets true
 * after an engine starts and false when stopEngineInternal resets the call state.
 */
class CallManager(
    internal val scope: CoroutineScope,
    private val sendRpc: (Fury3.Envelope.Builder.() -> Unit) -> Unit,
    private val onCallModeChanged: (Boolean) -> Unit = {}
) {
    enum class AudioRoute { EARPIECE, SPEAKER, BLUETOOTH }

    // These values are passed as the cause to stopEngine. Only REMOTE and BUSY keep the current
    // tone playing and start the busy tone; every other cause stops the tone.
    object Cause {
        const val LOCAL = 2     // это Я прервал это вызов
        const val REMOTE = 3    // собеседник завершил вызов
        const val BUSY = 7
        const val REJECTED = 6  // отклоннено
        const val ERROR = 1     // ошибка
        const val MISSED = 5    // пропущено
    }

    // --- STATE ---

    private val callStateMutex = Mutex(false)

    // A callId of 0 together with an empty target means no call. An outgoing call being dialled
    // has a target but callId 0 until a status or CALL_STARTED supplies one.
    data class CallState(
        val callId: Long = 0L,
        val target: String = "",
        val serverIp: String? = null,
        val startTime: Long = 0L
    )

    // The state is replaced whole via copy, so the activeCall* getters read one consistent
    // snapshot without taking the mutex.
    private val callState = AtomicReference(CallState())
    internal var audioEngine: AudioCallEngine? = null
    internal var videoEncoder: VideoEncoder? = null
    // The one extra buffered slot lets a single emission proceed without waiting for a collector.
    val incomingCallFlow = MutableSharedFlow<Fury3.CallIncoming>(extraBufferCapacity = 1)
    val callStatusFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val isBluetoothAvailableFlow = MutableStateFlow(false)
    val p2pModeFlow = MutableStateFlow(false)
    val localVideoEnabledFlow = MutableStateFlow(false)
    val remoteVideoActiveFlow = MutableStateFlow(false)
    val videoQualityFlow = MutableStateFlow(VideoQuality.DEFAULT)
    val remoteVideoSizeFlow = MutableStateFlow(0 to 0)
    val videoErrorFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)

    // --- INTERNAL ---

    @Volatile var currentIncomingCallPacket: Fury3.CallIncoming? = null; private set
    private var incomingCallTimeoutJob: Job? = null
    private val toneManager = ToneManager()


    // --- PUBLIC API (UI / СОБЫТИЙНЫЙ ВНЕШНИЙ МИР) ---

    fun playTone(toneType: Int) = toneManager.playTone(toneType)
    fun stopTone() = toneManager.stopTone()

    // The getters return 0 and empty strings while no call is recorded.
    val activeCallId: Long get() = callState.get().callId
    val activeCallTarget: String get() = callState.get().target
    val callStartTime: Long get()  = callState.get().startTime

    // This only records the selected route. setAudioRoute emits into it from a coroutine on scope.
    var currentRoute = MutableStateFlow(AudioRoute.SPEAKER)

    fun setAudioRoute(route: AudioRoute) { scope.launch{currentRoute.emit(route)} }

    // Reports false when there is no engine.
    val isMuted: Boolean get() = audioEngine?.isMuted ?: false

    // True only while an engine exists. A call that is signalled but has no started engine counts
    // as inactive here.
    val isActive: Boolean get() = audioEngine != null

    // Every branch returns early except CALL_STATUS with CALL_RINGING, which falls through to the
    // callId update below. Example: a RINGING status carrying callId 42 plays ringback, emits
    // "RINGING", then stores 42 and keeps the stored target.
    suspend fun handleEnvelope(env: Fury3.Envelope) {
        when (env.bodyCase) {
            Fury3.Envelope.BodyCase.CALL_INCOMING -> {handleIncomingCall(env.callIncoming); return}
            Fury3.Envelope.BodyCase.CALL_STARTED -> {handleCallStarted(env.callStarted); return}
            Fury3.Envelope.BodyCase.CALL_ENDED -> {handleCallEnded(remoteHangup = true); return}
            Fury3.Envelope.BodyCase.CALL_STATUS -> { when (env.callStatus.phase) {
                Fury3.CallPhase.CALL_RINGING -> { playTone(ToneManager.TONE_RINGBACK); callStatusFlow.emit("RINGING") }
                Fury3.CallPhase.CALL_OFFLINE -> {handleCallEnded(remoteHangup = true); callStatusFlow.emit("OFFLINE"); return}
                else -> return
            }}

            else -> return
        }

        // This step is reached only for a ringing status. A zero id leaves the stored callId
        // unchanged.
        if (env.callStatus.callId != 0L)
            callState.set(callState.get().copy(callId = env.callStatus.callId))
    }




    // Three guards apply. A zero id is ignored. An event for a different call is ignored once an
    // id is known. An event is ignored when neither an id nor a target is recorded. Example: with
    // state callId 0 and target "bob", event id 7 passes and the callId becomes 7.
    private suspend fun handleCallStarted(ev: Fury3.CallStarted) {
        callStateMutex.withLock {
            val sid = ev.callId
            if (sid == 0L) return

            val currentCallId = activeCallId
            if (currentCallId != 0L && sid != currentCallId) return

            if (currentCallId == 0L && activeCallTarget.isEmpty()) return

            stopIncomingNotification()
            stopTone()

            // The target comes from the event first, then the stored target, then "Unknown".
            val finalTarget = ev.target.ifEmpty { activeCallTarget.ifEmpty { "Unknown" } }

            callState.set(callState.get().copy(
                callId = sid,
                target = finalTarget,
                startTime = System.currentTimeMillis()
            ))

            currentIncomingCallPacket = null

            // startEngineSafe launches its own coroutine that waits for callStateMutex, so the
            // engine is built only after this block releases the lock.
            startEngineSafe(sid)
            callStatusFlow.emit("STARTED_$sid")
        }
    }

    private fun handleIncomingCall(ev: Fury3.CallIncoming) {
        // The handler is launched so that handleEnvelope returns without waiting for the mutex.
        scope.launch(Dispatchers.IO) {
            callStateMutex.withLock {
                // A second incoming call while one is active or ringing (incoming, or outgoing with
                // no callId yet) is answered with CallEnd and does not touch state.
                val isBusy = isActive || (activeCallId != 0L) || currentIncomingCallPacket != null || activeCallTarget.isNotEmpty()

                if (isBusy) {
                    sendRpc { setCallEnd(Fury3.CallEnd.newBuilder().setTarget(ev.caller).setCallId(ev.callId).build()) }
                    return@withLock
                }

                // An empty mediaHost falls back to the configured server IP.
                val serverIp = ev.mediaHost.ifEmpty { Config.currentServer().SERVER_IP }
                // The new state holds only serverIp. callId is filled by acceptCall, and the
                // target is filled by CALL_STARTED.
                callState.set(CallState(serverIp = serverIp))

                currentIncomingCallPacket = ev
                incomingCallFlow.emit(ev)

                // This cancels any earlier timeout and tone before the new timer is armed below.
                stopIncomingNotification()

                incomingCallTimeoutJob = scope.launch {
                    kotlinx.coroutines.delay(Config.CALL_INCOMING_TIMEOUT_MS)

                    callStateMutex.withLock {
                        // Re-checking under the lock makes the timeout a no-op if acceptCall or
                        // rejectCall cleared the packet while it waited.
                        if (currentIncomingCallPacket != null) {
                            // This job is the timeout itself: rejectCallInternal must not cancel it before MISSED.
                            incomingCallTimeoutJob = null
                            rejectCallInternal()
                            callStatusFlow.emit("MISSED")
                        }
                    }
                }
                playTone(ToneManager.TONE_RINGBACK)
            }
        }
    }

    // Example: a remote CALL_ENDED while ringing gives MISSED, and one during a call gives REMOTE.
    // A call without remoteHangup gives LOCAL. A dialling call with only a target and no id counts
    // as neither incoming nor active, so nothing happens.
    internal suspend fun handleCallEnded(remoteHangup: Boolean = false) {
        callStateMutex.withLock {
            val wasIncoming = (currentIncomingCallPacket != null)
            val wasActive = isActive || (activeCallId != 0L)

            currentIncomingCallPacket = null

            if (wasIncoming || wasActive) {
                val cause = when {
                    !remoteHangup -> Cause.LOCAL // Мы сами нажали отбой
                    wasIncoming -> Cause.MISSED   // Собеседник сбросил ДО того, как мы ответили
                    else -> Cause.REMOTE          // Собеседник сбросил в активном разговоре
                }

                stopEngine(cause = cause)

                stopIncomingNotification()

                // A local end of an unanswered incoming call emits nothing here.
                if (wasActive || remoteHangup) callStatusFlow.emit("ENDED")
            }
        }
    }

    fun cleanup() {
        // The teardown runs asynchronously under the mutex, so it waits behind any handler
        // currently holding the lock.
        scope.launch(Dispatchers.IO) {
            callStateMutex.withLock {
                // Stopped here under the lock: a launched stopEngine would find audioEngine
                // already nulled below.
                stopEngineInternal(cause = Cause.LOCAL)
                stopIncomingNotification()
                toneManager.cleanup()

                audioEngine = null
            }
        }
    }

    // --- ДЕЙСТВИЕ ---

    // ИСХОДЯЩИЙ ЗВОНОК
    fun startOutgoingCall(target: String) {
        // The state is replaced wholesale with the target and the current server IP, and callId
        // stays 0 until the server reports one.
        scope.launch(Dispatchers.IO) {
            callStateMutex.withLock {
                // This silences a busy tone left over from a previous call before dialling.
                toneManager.cancelBusyTone()
                val currentIp = Config.currentServer().SERVER_IP

                callState.set(CallState(target = target, serverIp = currentIp))

                sendRpc {
                    setCallRequest(
                        Fury3.CallRequest.newBuilder()
                            .setTarget(target)
                            .setMediaHost(currentIp)
                            .build()
                    )
                }
            }
        }
    }

    // ПРИНЯТЬ ЗВОНОК
    fun acceptCall() {
        scope.launch(Dispatchers.IO) {
            callStateMutex.withLock {
                // This is a no-op when nothing is ringing, for example after a timeout or a
                // rejection.
                val pkt = currentIncomingCallPacket ?: return@withLock
                currentIncomingCallPacket = null

                incomingCallTimeoutJob?.cancel()
                // Storing the id lets CALL_STARTED with the same id pass the guard in
                // handleCallStarted. The engine is not started here.
                callState.set(callState.get().copy(callId = pkt.callId))

                stopIncomingNotification()
                sendRpc { setCallAccept(Fury3.CallAccept.newBuilder().setTarget(pkt.caller).setCallId(pkt.callId).build()) }
            }
        }
    }

    // ОТКЛОНИТЬ / СБРОСИТЬ ЗВОНОК
    fun rejectCall() { scope.launch(Dispatchers.IO) { callStateMutex.withLock { rejectCallInternal() } } }

    // Вызывается только под callStateMutex
    private suspend fun rejectCallInternal() {
        // The CallEnd target is the ringing packet's caller first, otherwise the current target
        // and id. With neither, nothing is sent, but the local teardown still runs.
        val incomingPkt = currentIncomingCallPacket

        stopIncomingNotification()

        currentIncomingCallPacket = null

        if (incomingPkt != null) {
            sendRpc { setCallEnd(Fury3.CallEnd.newBuilder().setTarget(incomingPkt.caller).setCallId(incomingPkt.callId).build()) }
        } else if (activeCallTarget.isNotEmpty()) {
            sendRpc { setCallEnd(Fury3.CallEnd.newBuilder().setTarget(activeCallTarget).setCallId(activeCallId).build()) }
        }

        toneManager.cancelBusyTone()
        // stopEngine launches and runs after the caller's lock is released. REJECTED stops the
        // tone and plays no busy tone.
        stopEngine(cause = Cause.REJECTED)
        callStatusFlow.emit("ENDED")
    }

    fun endCall() {
        scope.launch(Dispatchers.IO) {
            callStateMutex.withLock {
                // With no id and no target there is nothing to end, and no status is emitted.
                if (activeCallId != 0L || activeCallTarget.isNotEmpty()) {
                    toneManager.cancelBusyTone()
                    sendRpc { setCallEnd(Fury3.CallEnd.newBuilder().setTarget(activeCallTarget).setCallId(activeCallId).build()) }
                    stopEngine(cause = Cause.LOCAL)
                    callStatusFlow.emit("ENDED")

                }
            }
        }
    }

    // --- CALL ENGINE ---

    private fun startEngineSafe(id: Long) {
        // The IP is read from state before the launch, falling back to the configured server.
        val ipToUse =  activeCallServerIp ?: Config.currentServer().SERVER_IP

        stopTone()

        scope.launch(Dispatchers.IO) {
            callStateMutex.withLock {
                if (audioEngine != null) {
                    // Errors from the old engine's stop are swallowed, so the new engine is still
                    // created.
                    try { audioEngine?.stop() } catch (e: Exception) { }
                    audioEngine = null
                }

                stopLocalVideoInternal()

                try {
                    // The callbacks forward to emitP2pMode, endCallOnMediaTimeout and
                    // emitRemoteVideoActive. The P2P and video callbacks relaunch on scope rather
                    // than emitting from the engine's caller.
                    audioEngine = AudioCallEngine(
                        id,
                        ipToUse,
                        { isP2P -> scope.launch { emitP2pMode(isP2P) } },
                        { endCallOnMediaTimeout() },
                        { active -> scope.launch { emitRemoteVideoActive(active) } }
                    )
                    audioEngine?.setOnRemoteVideoSize { w, h -> scope.launch { emitRemoteVideoSize(w, h) } }
                    audioEngine?.start()
                    onCallModeChanged(true)
                } catch (e: Exception) {
                    println("StartEngineSafe: ${e.message}")
                    // A failed start is torn down with the ERROR cause: the tone stops, no busy
                    // tone plays, and state is reset.
                    stopEngineInternal(cause = Cause.ERROR)
                }
            }
        }
    }

    // Launches rather than locks inline, so it can be called while callStateMutex is held
    // (handleCallEnded, endCall); the stop runs after the current lock is released.
    fun stopEngine(cause: Int = Cause.LOCAL) {
        scope.launch(Dispatchers.IO) {
            callStateMutex.withLock { stopEngineInternal(cause) }
        }
    }

    private suspend fun stopEngineInternal(cause: Int = Cause.LOCAL) {
        // The id and target are snapshotted at entry. State is reset at the end only if both still
        // match, so a different call recorded meanwhile is not wiped.
        val myCallId = activeCallId
        val myTarget = activeCallTarget

        val shouldKillTone = (cause != Cause.REMOTE && cause != Cause.BUSY)
        if (shouldKillTone) stopTone()

        // Setting the engine to null makes isActive false for later busy and ended checks.
        if (audioEngine != null) { audioEngine?.stop(); audioEngine = null }

        stopLocalVideoInternal()
        remoteVideoActiveFlow.value = false
        remoteVideoSizeFlow.value = 0 to 0
        videoQualityFlow.value = VideoQuality.DEFAULT
        CallVideoTextures.clearAll()

        // There is no else branch, so every other cause plays nothing.
        when (cause) {
            Cause.REMOTE, Cause.BUSY -> toneManager.playBusyToneAsync(scope) { Unit }
        }

        if (activeCallId == myCallId && activeCallTarget == myTarget) {
            callState.set(CallState())
            onCallModeChanged(false)
            p2pModeFlow.emit(false)
        }
    }

    // --- МИКРОФОН ---

    fun setMute(muted: Boolean) { audioEngine?.isMuted = muted }

    // The value is null whenever no call has recorded an IP, such as after a reset.
    val activeCallServerIp: String? get() = callState.get().serverIp

    // --- ВИДЕО ---

    val isLocalVideoEnabled: Boolean get() = localVideoEnabledFlow.value

    fun setVideoEnabled(enabled: Boolean) {
        scope.launch(Dispatchers.IO) {
            // The change is launched on IO and does not take callStateMutex.
            applyVideoEnabled(enabled)
        }
    }

    // The quality is stored and passed to the engine even without video. The encoder receives it,
    // with a key-frame request, only while local video is on.
    fun setVideoQuality(quality: VideoQuality) {
        videoQualityFlow.value = quality
        audioEngine?.videoQuality = quality
        if (localVideoEnabledFlow.value) {
            videoEncoder?.applyQuality(quality)
            videoEncoder?.requestKeyFrame()
        }
    }

    fun switchCamera() {
        // The call is ignored while local video is off.
        if (!localVideoEnabledFlow.value) return
        videoEncoder?.switchCamera()
    }

    // Encoder stop errors are swallowed, and the encoder reference, engine flag, flow and local
    // texture are cleared regardless. Both startEngineSafe and stopEngineInternal call this.
    internal fun stopLocalVideoInternal() {
        try {
            videoEncoder?.stop()
        } catch (_: Exception) {}
        videoEncoder = null
        audioEngine?.isVideoEnabled = false
        localVideoEnabledFlow.value = false
        CallVideoTextures.clearLocal()
    }

    // --- ДОП--

    fun stopIncomingNotification() {
        incomingCallTimeoutJob?.cancel()
        incomingCallTimeoutJob = null
        stopTone()
    }
}
