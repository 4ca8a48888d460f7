/*
 * Shows a message's attached files as a media grid, with the first file large and the rest in a
 * horizontally scrolling strip of square thumbnails. MediaGrid builds a path under
 * GlobalState.uploadsDir for each FileData. It then checks the disk every 400 ms, bumping a tick
 * counter that reruns the existence check, until every file exists or the status tag starts with
 * "ERR". MediaItem draws one entry: a video player or image once its file exists, otherwise a
 * spinner, or on error a red icon that can start a retry.
 */
package com.calsalio.messenger.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.cyberBlue
import kotlinx.coroutines.delay
import network.GlobalState
import utils.FileData
import java.io.File

@Composable
fun MediaGrid(
    files: List<FileData>,
    onImageClick: (Int, String) -> Unit,
    statusTag: String? = null,
    viewModel: MainViewModel? = null,
    onRetryClick: (() -> Unit)? = null
) {
    // True only for a non-null tag beginning with "ERR"; a null tag counts as no error.
    val isError = statusTag?.startsWith("ERR") == true

    // Built once per files list with exists set to false; the real flag is filled in by
    // resolvedItems below.
    val items = remember(files) {
        files.map { MediaGridItem(File(GlobalState.uploadsDir, it.name).absolutePath, false, it.type) }
    }

    val mediaCount = items.size
    // Reset to 0 whenever files or statusTag change; its value serves only as a recomposition key.
    val tick = remember(files, statusTag) { mutableIntStateOf(0) }

    // Rereads File.exists for every path each time tick changes, so a file that lands between
    // polls shows up on the next tick.
    val resolvedItems = remember(items, tick.intValue, statusTag) {
        items.map { item ->
            val exists = File(item.path).exists()
            MediaGridItem(item.path, exists, item.type)
        }
    }

    // Poll until every file is on disk or the message failed
    LaunchedEffect(files, statusTag) {
        // An empty files list leaves allExist true, so the loop ends on its first pass.
        while (true) {
            var allExist = true
            for (file in files) {
                val f = File(GlobalState.uploadsDir, file.name)
                if (!f.exists()) {
                    allExist = false
                    break
                }
            }
            if (allExist) break
            // The effect restarts when statusTag changes, so this captured isError always matches
            // the current tag.
            if (isError) break

            delay(400)
            // Changing the tick is what rekeys resolvedItems and triggers a fresh existence check.
            tick.intValue++
        }
    }

    // Also guards the resolvedItems[0] access below.
    if (resolvedItems.isEmpty()) return

    Column(modifier = Modifier.fillMaxWidth()) {
        MediaItem(
            item = resolvedItems[0],
            isError = isError,
            index = 0,
            onItemClick = onImageClick,
            onRetryClick = onRetryClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 100.dp, max = 450.dp),
            isMainImage = true,
            viewModel = viewModel
        )

        if (mediaCount > 1) {
            Spacer(modifier = Modifier.height(2.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Indices keep their position in files, e.g. with 3 files the strip shows indices
                // 1 and 2, and those are passed to the click callback.
                for (i in 1 until mediaCount) {
                    MediaItem(
                        item = resolvedItems[i],
                        isError = isError,
                        index = i,
                        onItemClick = onImageClick,
                        onRetryClick = onRetryClick,
                        modifier = Modifier
                            .aspectRatio(1f)
                            .fillMaxHeight(),
                        isMainImage = false,
                        viewModel = viewModel
                    )
                }
            }
        }
    }
}

@Composable
fun MediaItem(
    item: MediaGridItem,
    isError: Boolean,
    index: Int,
    onItemClick: (Int, String) -> Unit,
    onRetryClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    isMainImage: Boolean = false,
    viewModel: MainViewModel? = null
) {
    // Destructuring follows the positional order (path, exists, type) used when items are built in
    // MediaGrid.
    val (path, exists, type) = item
    val context = LocalPlatformContext.current
    val isVideo = type == "video"

    // Images on disk open through onItemClick. Videos get no box click and reach full screen only
    // via the player's onFullScreen. A missing file on a failed message with a retry callback
    // triggers retry, and anything else is not clickable.
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.3f))
            .then(
                if (exists && !isVideo) {
                    Modifier.clickable { onItemClick(index, path) }
                } else if (!exists && isError && onRetryClick != null) {
                    Modifier.clickable { onRetryClick() }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        if (exists) {
            if (isVideo) {
                VideoPlayerBubble(
                    videoPath = path,
                    modifier = Modifier.fillMaxSize(),
                    viewModel = viewModel,
                    onFullScreen = { onItemClick(index, path) }
                )
            } else {
                // The main image uses FillWidth so its height follows the picture within the
                // 100–450 dp bound, while thumbnails crop to fill their square.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(path))
                        .build(),
                    contentDescription = null,
                    modifier = if (isMainImage) Modifier.fillMaxWidth() else Modifier.fillMaxSize(),
                    contentScale = if (isMainImage) ContentScale.FillWidth else ContentScale.Crop
                )
            }
        } else {
            // A missing file shows the error icon once the message failed, otherwise a spinner
            // while polling continues.
            if (isError) {
                Icon(
                    Icons.Default.ErrorOutline,
                    "Ошибка",
                    modifier = Modifier.size(32.dp),
                    tint = Color.Red
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = cyberBlue,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
