package com.calsalio.messenger.components

import androidx.compose.runtime.DisposableEffectResult
import com.calsalio.messenger.MainViewModel
import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import network.Log

class VideoPlayerDisposable(
    private val videoPath: String,
    private val viewModel: MainViewModel?,
    private val playerState: VideoPlayerState,
) : DisposableEffectResult {
    /**
     * Runs when the bubble leaves composition: the path is unregistered from the video manager,
     * the end callback is cleared so it no longer reaches this bubble, and playback stops.
     */
    override fun dispose() {
        Log.d(VIDEO_PLAYER_TAG, "bubble dispose path=$videoPath")
        viewModel?.videoManager?.unregisterVideoPlayer(videoPath)
        playerState.onPlaybackEnded = null
        playerState.pause()
        playerState.stop()
    }
}
