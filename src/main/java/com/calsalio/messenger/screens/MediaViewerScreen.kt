/*
 * Shows a message's pictures and videos full screen, one per page, after loading their paths from
 * the view model. MediaViewerScreen filters those paths down to pictures and videos, opens the
 * pager on the requested file, and handles the keyboard, page arrows, save and close. Each page is
 * either a ZoomableImage, which zooms and pans through shared scale, offset and size state bounded
 * by clampOffset, or a FullscreenVideoPlayer. Video pages play only while they are the current
 * page and draw their own play button and seek bar, which share a 0 to 1000 position scale.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.components.DragSeekHandler
import com.calsalio.messenger.components.TapSeekHandler
import com.calsalio.messenger.components.openLocalPath
import com.calsalio.messenger.cyberBlue
import io.github.kdroidfilter.composemediaplayer.VideoPlayerSurface
import io.github.kdroidfilter.composemediaplayer.rememberVideoPlayerState
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.FileHandler
import utils.getFileTypeFromExt
import utils.isVideoPath

/**
 * Full-window viewer of a message's pictures and videos, opened at [startIndex] (see
 * mediaViewerOpener): pages, wheel zoom and drag on pictures, video with its own controls, save and
 * close (also Escape; the arrow keys turn pages).
 */
@Composable
fun MediaViewerScreen(msgId: Long, startIndex: Int, viewModel: MainViewModel, onClose: () -> Unit) {
    // Null means the paths are still loading; the state reloads whenever msgId changes.
    val paths by produceState<List<String>?>(null, msgId) { value = viewModel.getMessageMediaPaths(msgId) }
    // Nothing is drawn until the paths arrive.
    val all = paths ?: return
    // startIndex counts all of the message's files; voice and other files get no page.
    val list = remember(all) { all.filter { getFileTypeFromExt(it.substringAfterLast('.', "")) in setOf("image", "video") } }
    // The pager opens on the requested file's place in the filtered list. With all = [a.jpg,
    // b.ogg, c.mp4] and startIndex 2, it opens page 1 of [a.jpg, c.mp4]. If startIndex is out of
    // range or points at a file that got no page, indexOf gives -1 and max turns it into page 0.
    val pagerState = rememberPagerState(initialPage = max(0, list.indexOf(all.getOrNull(startIndex)))) { list.size }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // The Box only receives key events while focused, so focus is requested once on first
    // composition, without waiting for a click.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus).focusable().onKeyEvent {
            // Only key presses are handled; releases return false and pass on unconsumed.
            if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (it.key) {
                Key.Escape -> onClose()
                Key.DirectionLeft -> scope.launch { scrollToPreviousPage(pagerState) }
                Key.DirectionRight -> scope.launch { scrollToNextPage(pagerState) }
                else -> return@onKeyEvent false
            }
            // Returning true marks Escape and the arrow keys as consumed.
            true
        }
    ) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val path = list[page]
            // The pager can compose neighbouring pages, so the current-page flag decides which
            // video actually plays.
            if (isVideoPath(path)) FullscreenVideoPlayer(path, viewModel, page == pagerState.currentPage)
            else ZoomableImage(path)
        }
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The counter is 1-based, while currentPage starts at 0.
            Text("${pagerState.currentPage + 1} / ${list.size}", Modifier.weight(1f), color = cyberBlue, fontSize = 14.sp)
            // Saves whichever file is on the current page; getOrNull skips the save if that index
            // has no entry.
            IconButton(
                onClick = { list.getOrNull(pagerState.currentPage)?.let { FileHandler.saveMediaToGallery(it) } },
                content = ComposableSingletonsMediaViewerScreenKt.saveIcon
            )
            IconButton(onClick = onClose, content = ComposableSingletonsMediaViewerScreenKt.closeIcon)
        }
        // The left arrow appears only when a previous page exists.
        if (pagerState.currentPage > 0) {
            PageButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, Modifier.align(Alignment.CenterStart)) {
                scope.launch { scrollToPreviousPageFromButton(pagerState) }
            }
        }
        // The right arrow appears only before the last page.
        if (pagerState.currentPage < list.size - 1) {
            PageButton(Icons.AutoMirrored.Filled.KeyboardArrowRight, Modifier.align(Alignment.CenterEnd)) {
                scope.launch { scrollToNextPageFromButton(pagerState) }
            }
        }
    }
}

@Composable
private fun PageButton(icon: androidx.compose.ui.graphics.vector.ImageVector, modifier: Modifier, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = modifier.padding(8.dp).background(Color.Black.copy(alpha = 0.4f))) {
        Icon(icon, null, tint = cyberBlue, modifier = Modifier.size(32.dp))
    }
}

/** Keeps the scaled picture covering the container: it moves at most by its overflow on each side. */
internal fun clampOffset(containerSize: MutableState<IntSize>, imageSize: MutableState<IntSize>, offset: Offset, scale: Float): Offset {
    val c = containerSize.value
    val i = imageSize.value
    // fit is the factor that fits the whole picture inside the container. If the picture size is
    // not yet known, fit is 1 and the container size stands in for the picture.
    val fit = if (i.width > 0 && i.height > 0) min(c.width.toFloat() / i.width, c.height.toFloat() / i.height) else 1f
    val w = if (i.width > 0) i.width * fit else c.width.toFloat()
    val h = if (i.height > 0) i.height * fit else c.height.toFloat()
    // Allowed movement per side is half of the scaled overflow, and zero when the picture is
    // smaller than the container. Example: a container of 800x600 and a picture of 1600x800 give
    // fit 0.5 and a fitted size of 800x400. At scale 2 that allows maxX 400 and maxY 100, so an
    // offset of (500, -300) becomes (400, -100).
    val maxX = max(0f, (w * scale - c.width) / 2)
    val maxY = max(0f, (h * scale - c.height) / 2)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

@Composable
private fun ZoomableImage(path: String) {
    // Scale, offset and picture size are keyed on the path, so every new picture starts unzoomed
    // and centred. The container size does not depend on the picture, so it is kept.
    val scale = remember(path) { mutableFloatStateOf(1f) }
    val offset = remember(path) { mutableStateOf(Offset.Zero) }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    val imageSize = remember(path) { mutableStateOf(IntSize.Zero) }
    // Reading and decoding run off the main thread. A file that cannot be read or decoded yields
    // null, and then no picture is drawn.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            // The picture's size is stored before decoding, so clampOffset has it when panning
            // begins.
            imageSize.value = loadImageSize(path)
            runCatching { org.jetbrains.skia.Image.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap() }.getOrNull()
        }
    }
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { containerSize.value = it }
            .pointerInput(path) { awaitPointerEventScope { zoomOnScroll(scale, offset, containerSize, imageSize) } }
            .pointerInput(path, scale.floatValue > 1f) {
                if (scale.floatValue > 1f) detectDragGestures { change, drag ->
                    change.consume()
                    // The drag is added first and the sum is then clamped, so panning stops at the
                    // picture's edges.
                    offset.value = clampOffset(containerSize, imageSize, offset.value + drag, scale.floatValue)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        bitmap?.let {
            Image(
                it, null,
                Modifier.fillMaxSize().graphicsLayer(
                    scaleX = scale.floatValue, scaleY = scale.floatValue,
                    translationX = offset.value.x, translationY = offset.value.y
                )
            )
        }
    }
}

@Composable
private fun FullscreenVideoPlayer(path: String, viewModel: MainViewModel, isCurrent: Boolean) {
    val state = rememberVideoPlayerState()
    val showControls = remember { mutableStateOf(true) }
    // This effect restarts only when the path changes. Each time, it stops the view model's audio
    // and opens the file, passing the current-page flag as it stood at that moment.
    LaunchedEffect(path) {
        viewModel.stopAudio()
        state.openLocalPath(path, isCurrent)
    }
    // Only the page on screen is registered and plays; a page scrolled away pauses.
    DisposableEffect(path, isCurrent) {
        // Only the current page is registered under its "viewer:" key together with a pause
        // callback. It then plays.
        if (isCurrent) {
            viewModel.videoManager.registerVideoPlayer("viewer:$path") { state.pause() }
            state.play()
        } else state.pause()
        // When playback ends, the controls are shown again.
        state.onPlaybackEnded = { showControls.value = true }
        VideoPlayerDisposableEffect(viewModel, path, state)
    }
    // Maps a touch position along the bar to the player's 0 to 1000 seek scale. For example, x 150
    // on a 600-wide bar gives 250. A zero width is skipped to avoid dividing by zero.
    val onSeek = remember(state) {
        { x: Float, width: Int -> if (width > 0) state.seekTo((x / width).coerceIn(0f, 1f) * 1000f) }
    }
    VideoPlayerSurface(
        playerState = state,
        modifier = Modifier.fillMaxSize().pointerInput(Unit, FullscreenVideoPlayerTapHandler(showControls)),
        overlay = {
            if (showControls.value) {
                // Tapping the overlay is handled separately from tapping the surface beneath it,
                // whose handler gets the same showControls state.
                Box(Modifier.fillMaxSize().pointerInput(Unit, FullscreenVideoPlayerOverlayTapHandler(showControls))) {
                    IconButton(
                        onClick = { if (state.isPlaying) state.pause() else state.play() },
                        modifier = Modifier.align(Alignment.Center).size(64.dp).background(Color.Black.copy(alpha = 0.4f))
                    ) {
                        // The icon shows Pause while the video plays and PlayArrow otherwise,
                        // matching what a click will do.
                        Icon(if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, null, tint = cyberBlue, modifier = Modifier.size(48.dp))
                    }
                    Row(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(state.positionText, color = cyberBlue, fontSize = 12.sp)
                        Box(
                            Modifier.weight(1f).height(24.dp).padding(horizontal = 12.dp)
                                .pointerInput(Unit, TapSeekHandler(onSeek))
                                .pointerInput(Unit, DragSeekHandler(onSeek)),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // This is the unfilled track across the whole bar.
                            Box(Modifier.fillMaxWidth().height(4.dp).background(Color.White.copy(alpha = 0.2f)))
                            // The fill uses the same 0 to 1000 scale as onSeek: a sliderPos of 250
                            // fills a quarter of the bar. Out-of-range values are clamped.
                            Box(Modifier.fillMaxWidth((state.sliderPos / 1000f).coerceIn(0f, 1f)).height(4.dp).background(cyberBlue))
                        }
                        Text(state.durationText, color = cyberBlue, fontSize = 12.sp)
                    }
                }
            }
        }
    )
}
