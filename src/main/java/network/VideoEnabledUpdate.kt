/*
 * Turns local video on or off: enabling marks the engine and the local flag as video-enabled and
 * starts an encoder whose frames go to the engine, while disabling stops local video.
 */
package network

import kotlinx.coroutines.launch

suspend fun CallManager.applyVideoEnabled(enabled: Boolean) {
    if (enabled) {
        val engine = audioEngine ?: return  // engine may not be ready yet
        engine.isVideoEnabled = true
        engine.videoQuality = videoQualityFlow.value
        localVideoEnabledFlow.value = true

        // An existing encoder is reused, so repeated enables start at most one encoder.
        if (videoEncoder == null) {
            val encoder =
                VideoEncoder(
                    onEncodedFrame = { bytes, isKeyFrame ->
                        // Forward each encoded frame to the engine.
                        audioEngine?.sendEncodedVideoFrame(bytes, isKeyFrame)
                    },
                    onError = { msg -> scope.launch { reportVideoErrorAndStop(msg) } },
                )
            // Roll back enable-flag + engine flag if encoder fails to start.
            try {
                // Starts at the current quality, and later encoder errors launch
                // reportVideoErrorAndStop on scope.
                encoder.start(videoQualityFlow.value)
            } catch (e: Exception) {
                val msg = e.message ?: "VideoEncoder start failed"
                println(msg)
                videoErrorFlow.emit(msg)
                localVideoEnabledFlow.value = false
                engine.isVideoEnabled = false
                videoEncoder = null
                CallVideoTextures.clearLocal()
                return
            }
            // Stored only after start succeeds, so a failed start leaves no encoder behind.
            videoEncoder = encoder
        }
    } else {
        stopLocalVideoInternal()
    }
}
