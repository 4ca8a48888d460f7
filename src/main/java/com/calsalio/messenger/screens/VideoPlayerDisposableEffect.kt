/*
 * When the viewer's effect is disposed, this undoes its setup on the shared video manager and on
 * the player state.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.DisposableEffectResult

import com.calsalio.messenger.MainViewModel

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

/**
 * 退出清理全屏播放器：解除注册，清除播放结束回调
 */
class VideoPlayerDisposableEffect(
    private val viewModel: MainViewModel,
    private val videoPath: String,
    private val playerState: VideoPlayerState
) : DisposableEffectResult {
    override fun dispose() {
        // 解除注册，清除播放结束回调
        viewModel.videoManager.unregisterVideoPlayer("viewer:$videoPath")
        // Leaves no end-of-playback handler pointing at a screen that is gone.
        playerState.onPlaybackEnded = null
    }
}
