package com.calsalio.messenger.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.generateThumbnail

/**
 * A still of the video made by [generateThumbnail], kept under ~/.fury_messenger/thumbs and reused;
 * nothing is drawn until it is ready or when the video has no picture.
 */
@Composable
fun VideoThumbnail(videoPath: String, modifier: Modifier = Modifier) {
    // Starts as null and restarts when videoPath changes. Nothing is drawn until the still has
    // been decoded.
    val image by produceState<ImageBitmap?>(null, videoPath) {
        value = withContext(Dispatchers.IO) {
            val video = File(videoPath)
            // The still is named after the video's file name only, so videos with the same name in
            // different folders share one still.
            val out = File(System.getProperty("user.home"), ".fury_messenger/thumbs/${video.name}.jpg")
            if (generateThumbnail(video, out)) {
                // Bytes that fail to decode give null instead of an exception.
                runCatching { org.jetbrains.skia.Image.makeFromEncoded(out.readBytes()).toComposeImageBitmap() }.getOrNull()
            } else null
        }
    }
    image?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) }
}
