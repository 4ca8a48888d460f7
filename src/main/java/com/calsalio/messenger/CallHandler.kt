/*
 * Mirrors the call state held by the NetworkClient's CallManager into Compose state for the call
 * UI, and forwards user call actions back to that manager. startCallThread must run first: it
 * waits for the service, restores any call already in progress, picks up a pending incoming
 * packet, then launches long-lived collectors that keep these fields in sync. Call phase is a
 * plain string: "IDLE", "DIALING", "INCOMING", "ACTIVE" or "ENDING...". Ending a call always goes
 * through forceResetCallState, which returns every field to its idle default.
 */
package com.calsalio.messenger

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import data.AppDatabase
import data.Contact
import fury.v3.Fury3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import network.CallManager
import network.CallVideoTextures
import network.NetworkClient
import network.VideoQuality

class CallHandler(private val viewModelScope: CoroutineScope) {
    private val dao = AppDatabase.getDatabase().dao()

    var incomingCall by mutableStateOf<Fury3.CallIncoming?>(null)
    /**
     * Holds one of "IDLE", "DIALING", "INCOMING", "ACTIVE" or "ENDING..."; several methods compare
     * against these exact strings.
     */
    var currentCallState by mutableStateOf("IDLE")
    var activeCallId by mutableLongStateOf(0L)
    var callTarget by mutableStateOf("")

    var activeCallContact by mutableStateOf<Contact?>(null)
    var isCallUiShown by mutableStateOf(false)

    var isMicMuted by mutableStateOf(false)
    var isLocalVideoOn by mutableStateOf(false)
    var isRemoteVideoOn by mutableStateOf(false)

    var videoQuality by mutableStateOf(VideoQuality.DEFAULT)

    var remoteVideoWidth by mutableStateOf(0)
    var remoteVideoHeight by mutableStateOf(0)

    var callDurationSeconds by mutableLongStateOf(0L)
    private var callTimerJob: Job? = null

    var isP2P by mutableStateOf(false)
    var audioRoute by mutableStateOf(CallManager.AudioRoute.SPEAKER)
    var isBluetoothAvailable by mutableStateOf(false)

    var videoError by mutableStateOf<String?>(null)

    var videoPresentTick by mutableStateOf(0)
        internal set

    /**
     * Makes startCallThread idempotent, so repeated calls do not launch a second set of
     * collectors.
     */
    private var started = false

    /** Слушает состояние CallManager и обновляет UI-состояние. */
    fun startCallThread() {
        if (started) return
        started = true
        viewModelScope.launch {
            // ждём регистрации NetworkClient
            val service = waitForService()

            // Restore runs before the incoming check. If a dialing or active call was restored,
            // the state is no longer IDLE and checkForActiveCall leaves it alone.
            restoreCallState(service)
            checkForActiveCall(service)

            launch { collectIncomingCalls(service, this@CallHandler) }
            launch { collectCallStatus(service, this@CallHandler) }
            launch { collectP2pMode(service, this@CallHandler) }
            launch { collectLocalVideo(service, this@CallHandler) }
            launch { collectRemoteVideo(service, this@CallHandler) }
            launch { CollectRemoteVideoSize(service, this@CallHandler).collect() }
            launch { CollectVideoErrors(service, this@CallHandler).collect() }
            launch { CollectVideoQuality(service, this@CallHandler).collect() }
            // The present-tick loop runs on the Swing dispatcher rather than the scope's default
            // one.
            launch(Dispatchers.Swing) { PresentTickLoop(this@CallHandler).run(this) }
            launch { collectBluetoothAvailable(service, this@CallHandler) }
            launch { collectAudioRoute(service, this@CallHandler) }
        }
    }

    /** Ждёт когда NetworkClient зарегистрирует себя в companion-объекте. */
    private suspend fun waitForService(): NetworkClient {
        // Polls every 50 ms with no timeout, so startup suspends indefinitely until a client
        // registers itself.
        while (NetworkClient.activeService == null) delay(50)
        return NetworkClient.activeService!!
    }

    internal fun handleCallStarted(service: NetworkClient, id: Long) {
        activeCallId = id
        currentCallState = "ACTIVE"

        // The target comes from the manager rather than from an earlier startCall, so it is
        // correct for incoming calls too.
        callTarget = service.callManager.activeCallTarget
        loadCallContactInfo(callTarget)

        // Uses the manager's start time, so the displayed duration counts from when the manager
        // marked the call started, not from this callback.
        startCallTimer(service.callManager.callStartTime)
    }

    fun startCall(targetLogin: String) {
        // Calls are ignored unless idle, so a second dial during a ringing or active call does
        // nothing.
        if (currentCallState != "IDLE") return
        currentCallState = "DIALING"
        callTarget = targetLogin
        isCallUiShown = true
        loadCallContactInfo(targetLogin)

        // With no registered service, nothing is sent, but the state still stays DIALING with the
        // UI shown.
        NetworkClient.activeService?.callManager?.startOutgoingCall(targetLogin)
    }

    fun acceptCall() {
        isCallUiShown = true
        // The state is not changed here; it becomes ACTIVE only through handleCallStarted.
        NetworkClient.activeService?.callManager?.acceptCall()
    }

    fun rejectCall() {
        NetworkClient.activeService?.callManager?.rejectCall()
        // The local state resets at once, whether or not a service was available to receive the
        // rejection.
        forceResetCallState()
    }

    fun endCall() {
        NetworkClient.activeService?.callManager?.endCall()
        forceResetCallState()
    }

    fun toggleMic() {
        val newState = !isMicMuted
        // The local flag flips even when no service exists to apply the mute.
        isMicMuted = newState
        NetworkClient.activeService?.callManager?.setMute(newState)
    }

    fun toggleVideo() {
        videoError = null
        // isLocalVideoOn is not flipped here; only the request is sent, with the inverse of the
        // current flag.
        NetworkClient.activeService?.callManager?.setVideoEnabled(!isLocalVideoOn)
    }

    fun switchCamera() { NetworkClient.activeService?.callManager?.switchCamera() }

    fun changeVideoQuality(quality: VideoQuality) {
        videoQuality = quality
        NetworkClient.activeService?.callManager?.setVideoQuality(quality)
    }

    fun minimizeCall() { isCallUiShown = false }
    fun maximizeCall() { isCallUiShown = true }

    private fun checkForActiveCall(service: NetworkClient) {
        val packet = service.callManager.currentIncomingCallPacket
        if (packet != null && currentCallState == "IDLE") {
            incomingCall = packet
            callTarget = packet.caller
            loadCallContactInfo(callTarget)
            currentCallState = "INCOMING"
            isCallUiShown = true
        }
    }

    private fun restoreCallState(service: NetworkClient) {
        val manager = service.callManager
        // A non-empty active target is treated as a call in progress; otherwise nothing is
        // restored and the state stays IDLE.
        if (manager.activeCallTarget.isNotEmpty()) {
            activeCallId = manager.activeCallId
            callTarget = manager.activeCallTarget
            loadCallContactInfo(callTarget)

            // читаем текущий аудио-маршрут из CallManager
            audioRoute = manager.currentRoute.value

            if (manager.isActive) {
                currentCallState = "ACTIVE"
                isMicMuted = manager.isMuted
                startCallTimer(manager.callStartTime)
            } else {
                currentCallState = "DIALING"
            }
            // A restored dialing call reopens the UI, while a restored active call starts
            // minimized.
            isCallUiShown = currentCallState == "DIALING"
        }
    }

    internal fun loadCallContactInfo(targetLogin: String) {
        viewModelScope.launch {
            val contact = dao.getContact(targetLogin)
            // Unknown logins get a placeholder contact that uses the login as the nickname, so the
            // UI always has a name to show.
            activeCallContact = contact ?: Contact(login = targetLogin, nickname = targetLogin)
        }
    }

    private fun startCallTimer(startTime: Long) {
        stopCallTimer()
        callTimerJob = viewModelScope.launch {
            // Ticks once a second until cancelled. For example, startTime 10_000 and now 75_500
            // give 65_500 ms, which is 65 s.
            while (isActive) {
                val now = System.currentTimeMillis()
                callDurationSeconds = (now - startTime) / 1000
                delay(1000)
            }
        }
    }

    private fun stopCallTimer() {
        callTimerJob?.cancel()
        callTimerJob = null
        // Zeroing here means any restart or reset shows 0 until the next tick.
        callDurationSeconds = 0
    }

    internal fun forceResetCallState() {
        stopCallTimer()
        isP2P = false
        currentCallState = "IDLE"
        isCallUiShown = false
        incomingCall = null
        activeCallId = 0L
        callTarget = ""
        activeCallContact = null
        isMicMuted = false
        isLocalVideoOn = false
        isRemoteVideoOn = false
        remoteVideoWidth = 0
        remoteVideoHeight = 0
        videoQuality = VideoQuality.DEFAULT
        videoError = null
        // Also drops the shared video textures, so frames from this call do not show in the next
        // one.
        CallVideoTextures.clearAll()
    }

    internal fun showEndingAndClose() {
        viewModelScope.launch {
            stopCallTimer()
            // Защита от race: за 3 сек статус мог смениться (например, новый звонок
            // начался). Закрываем UI только если ENDING всё ещё наш.
            val endingCallTarget = callTarget
            currentCallState = "ENDING..."
            try {
                delay(3000)
            } finally {
                // finally срабатывает и при cancel: не глотаем отмену, но и не теряем reset
                if (callTarget == endingCallTarget && currentCallState == "ENDING...") {
                    forceResetCallState()
                }
            }
        }
    }

    // Переключение маршрута через CallManager
    fun toggleAudioRoute(targetRoute: CallManager.AudioRoute) {
        NetworkClient.activeService?.callManager?.let { manager ->
            // Если уже активен целевой режим — выключаем, возвращаемся к SPEAKER
            val nextRoute = if (audioRoute == targetRoute) CallManager.AudioRoute.SPEAKER else targetRoute
            manager.setAudioRoute(nextRoute)
        }
    }
}
