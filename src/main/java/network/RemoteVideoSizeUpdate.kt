package network

/** Publishes the remote video frame size. */
suspend fun CallManager.emitRemoteVideoSize(w: Int, h: Int) {
    // Emitted as a (width, height) pair, for example 1280 to 720.
    remoteVideoSizeFlow.emit(w to h)
}
