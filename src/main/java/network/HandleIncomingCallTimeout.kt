package network

import kotlinx.coroutines.delay

// Edge-case: if call not answered in ~45 sec
private suspend fun CallManager.rejectUnansweredCall() {
    // 45000 ms is 45 seconds; a non-null packet afterwards means the call was never answered.
    delay(Config.CALL_INCOMING_TIMEOUT_MS)
    // if still not accepted
    if (currentIncomingCallPacket != null) {
        rejectCall()  // from callee's perspective, auto-reject
    }
}
