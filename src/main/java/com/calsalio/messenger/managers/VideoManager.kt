package com.calsalio.messenger.managers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Manager to track which video is currently playing
 * and stop others when a new one starts playing
 */
class VideoManager(
    private val onVideoStarted: () -> Unit = {}
) {
    // Backed by Compose state, so composables reading it recompose when playback moves to another
    // video.
    var currentPlayingVideoPath by mutableStateOf<String?>(null)
        private set
    
    private var videoStopCallback: (() -> Unit)? = null
    
    fun registerVideoPlayer(
        videoPath: String,
        stopCallback: () -> Unit
    ) {
        // Stop current video if it's different
        if (currentPlayingVideoPath != null && currentPlayingVideoPath != videoPath) {
            // Only one stop callback is held, so the previous player must be stopped before its
            // callback is overwritten below.
            val previousCallback = videoStopCallback
            previousCallback?.invoke()
        }
        
        // Set new video as playing
        currentPlayingVideoPath = videoPath
        videoStopCallback = stopCallback
        
        // Notify that a video has started
        onVideoStarted()
    }
    
    fun unregisterVideoPlayer(videoPath: String) {
        // A stale player unregistering after another took over must not clear the newer
        // registration.
        if (currentPlayingVideoPath == videoPath) {
            currentPlayingVideoPath = null
            videoStopCallback = null
        }
    }
    
    fun stopCurrent() {
        // The callback runs before the state is cleared; when nothing is registered this only
        // resets the path to null.
        videoStopCallback?.invoke()
        currentPlayingVideoPath = null
        videoStopCallback = null
    }
}
