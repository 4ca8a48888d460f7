/*
 * Shows a video thumbnail with a play icon until the bubble is clicked, then swaps in an inline
 * player that opens the local file, with a tap-to-pause overlay and a seekable progress bar. The
 * remembered isPlayerActive flag drives the swap. A click on the bubble sets it to true. Playback
 * ending, a stop request from the view model's video manager, or the fullscreen button each set it
 * back to false. Turning it off removes the player state from composition, and the
 * VideoPlayerDisposable effect handles the cleanup.
 */
package com.calsalio.messenger.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.cyberBlue
import io.github.kdroidfilter.composemediaplayer.VideoPlayerSurface
import io.github.kdroidfilter.composemediaplayer.rememberVideoPlayerState
import java.awt.EventQueue
import network.Log

/**
 * viewModel may be null, in which case the audio stop and the video manager registration are
 * skipped through safe calls; onFullScreen runs before the inline player is switched off.
 */
@Composable
fun VideoPlayerBubble(
    videoPath: String,
    modifier: Modifier = Modifier,
    viewModel: MainViewModel? = null,
    onFullScreen: () -> Unit = {}
) {
    // Held only in this composition, so the bubble starts with the thumbnail again whenever it
    // re-enters composition.
    var isPlayerActive by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .background(Color.Black)
            .clickable {
                Log.d(VIDEO_PLAYER_TAG, "bubble click active=$isPlayerActive path=$videoPath")
                // The guard means clicks while active never change the flag here; only the
                // deactivation paths reset it.
                if (!isPlayerActive) {
                    isPlayerActive = true
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (isPlayerActive) {
            // Created only inside the active branch, so each activation builds a fresh player
            // state and deactivation discards it.
            val state = rememberVideoPlayerState()
            // Keyed on videoPath, so this runs once per activation and again if the path changes
            // while active; it stops view-model audio first so it does not play over the video.
            LaunchedEffect(videoPath) {
                Log.d(VIDEO_PLAYER_TAG, "bubble start path=$videoPath")
                viewModel?.stopAudio()
                // The end callback posts the flag change to the AWT event queue with invokeLater
                // rather than writing it directly from the callback.
                state.onPlaybackEnded = {
                    Log.d(VIDEO_PLAYER_TAG, "bubble playback ended")
                    EventQueue.invokeLater { isPlayerActive = false }
                }
                state.openLocalPath(videoPath, true)
            }
            // Logs only when one of the four keys changes; position and duration are a snapshot
            // taken at that moment, not triggers.
            LaunchedEffect(state.hasMedia, state.isLoading, state.isPlaying, state.error) {
                Log.d(
                    VIDEO_PLAYER_TAG,
                    "bubble state hasMedia=${state.hasMedia} loading=${state.isLoading} playing=${state.isPlaying} pos=${state.positionText} dur=${state.durationText} error=${state.error?.describe()}"
                )
            }
            // Registers a stop callback for this path that pauses, stops and then deactivates the
            // bubble, which removes this effect and disposes it.
            DisposableEffect(videoPath) {
                Log.d(VIDEO_PLAYER_TAG, "bubble register path=$videoPath")
                viewModel?.videoManager?.registerVideoPlayer(videoPath) {
                    Log.d(VIDEO_PLAYER_TAG, "bubble stopped by VideoManager path=$videoPath")
                    state.pause()
                    state.stop()
                    isPlayerActive = false
                }
                // Left as the last expression because DisposableEffect needs a
                // DisposableEffectResult from its block.
                VideoPlayerDisposable(videoPath, viewModel, state)
            }

            // sliderPos is read on a 0 to 1000 scale; for example 250 gives 0.25, so a quarter of
            // the bar fills, and the clamp keeps any out-of-range value inside the bar.
            val progress = (state.sliderPos / 1000f).coerceIn(0f, 1f)
            // Remembered per state so the pointer handlers get a stable lambda; the width check
            // avoids dividing by zero before layout, and a tap at x=150 on a 600 px bar gives
            // 0.25, which becomes seekTo(250).
            val onSeek = remember(state) {
                { offsetX: Float, widthPx: Int ->
                    if (widthPx > 0) {
                        val frac = (offsetX / widthPx).coerceIn(0f, 1f)
                        state.seekTo(frac * 1000f)
                    }
                }
            }
            VideoPlayerSurface(
                playerState = state,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                overlay = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable {
                            // A click anywhere on the video toggles between play and pause.
                            if (state.isPlaying) state.pause() else state.play()
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Error, loading or paused overlay
                    val err = state.error
                    // The branches have a fixed priority: an error message comes first, then a
                    // spinner while there is no media or loading is in progress, then the paused
                    // icon; nothing is drawn while the video is playing.
                    if (err != null) {
                        Text(
                            text = err.describe(),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(12.dp)
                                .background(Color.Black.copy(alpha = 0.7f))
                                .padding(8.dp),
                            color = Color.Red,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    } else if (!state.hasMedia || state.isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center).size(32.dp),
                            color = cyberBlue,
                            strokeWidth = 2.dp
                        )
                    } else {
                        if (!state.isPlaying) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Black.copy(alpha = 0.4f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                    tint = cyberBlue
                                )
                            }
                        }
                    }

                    // Progress bar with seek support
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(30.dp)
                            .pointerInput(Unit) {
                                // Taps and drags both seek using the pointer's absolute x within
                                // this 30 dp strip, not the drag delta; the Unit keys keep these
                                // handlers for the life of the overlay.
                                detectTapGestures { offset -> onSeek(offset.x, size.width) }
                            }
                            .pointerInput(Unit) {
                                detectHorizontalDragGestures { change, _ ->
                                    onSeek(change.position.x, size.width)
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The visible track is only 4 dp tall, centred in the 30 dp touch strip,
                        // so the strip gives the bar a larger touch area.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .background(Color.White.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The filled part takes the progress fraction of the track's width.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(progress)
                                    .background(cyberBlue)
                            )
                        }
                    }
                }
                }
            )
        } else {
            // This branch draws the inactive bubble. The fullscreen button is declared after both
            // branches, so it draws above them.
            VideoThumbnail(videoPath, Modifier.fillMaxSize())
            // The dim layer and play icon mark the thumbnail as clickable; the click itself is
            // handled by the outer Box.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Воспроизвести",
                    modifier = Modifier.size(48.dp),
                    tint = cyberBlue
                )
            }
        }

        // Fullscreen button above everything
        IconButton(
            onClick = {
                onFullScreen()
                isPlayerActive = false
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(32.dp)
                .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape),
            content = ComposableSingletonsVideoPlayerBubbleKt.fullscreenIcon
        )
    }
}
