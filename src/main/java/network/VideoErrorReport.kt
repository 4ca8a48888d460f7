/*
 * Emits the video error message first, then stops local video.
 */
package network

suspend fun CallManager.reportVideoErrorAndStop(msg: String) {
    videoErrorFlow.emit(msg)
    stopLocalVideoInternal()
}
