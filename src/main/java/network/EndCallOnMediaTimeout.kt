package network

import kotlinx.coroutines.launch

/**
 * Not a suspend function, so the cleanup is launched in the manager's scope.
 */
fun CallManager.endCallOnMediaTimeout() {
    // End the call and emit the resulting state change.
    scope.launch { handleCallEnded(remoteHangup = true) }
}
