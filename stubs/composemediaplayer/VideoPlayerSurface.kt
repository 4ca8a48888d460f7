// Stand-in for io.github.kdroidfilter:composemediaplayer, which no registry here serves: the
// remembered player state and the surface that draws its current frame under the caller's overlay.
package io.github.kdroidfilter.composemediaplayer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

/** The player is released (decoder and sound line) when the caller leaves composition. */
@Composable
fun rememberVideoPlayerState(): VideoPlayerState {
    val state = remember { VideoPlayerState() }
    DisposableEffect(state) { onDispose { state.dispose() } }
    return state
}

@Composable
fun VideoPlayerSurface(
    playerState: VideoPlayerState,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    overlay: @Composable () -> Unit = {}
) {
    Box(modifier) {
        playerState.frame?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = contentScale) }
        overlay()
    }
}
