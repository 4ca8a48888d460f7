/*
 * Renders two video bubbles that share one MainViewModel and checks that starting one stops the
 * other. Progress is read from the pixels of each bubble's captured image, and the playing path
 * from the model's videoManager.
 */
package com.calsalio.messenger.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.calsalio.messenger.MainViewModel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VideoPlayerBubbleTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /** Width in pixels of the played part of the bubble's progress bar (its bottom strip). */
    private fun played(tag: String): Int {
        // Scans the bottom 20 rows and returns the largest count, in any one row, of pixels with
        // red below 80 and green and blue above 180; a pixel 0x20C0D0 counts, 0x808080 does not.
        val img = compose.onNodeWithTag(tag).captureToImage().toAwtImage()
        return (img.height - 20 until img.height).maxOf { y ->
            (0 until img.width).count { x -> img.getRGB(x, y).let { (it shr 16 and 255) < 80 && (it shr 8 and 255) > 180 && (it and 255) > 180 } }
        }
    }

    @Test
    fun aVideoPlaysInItsBubbleAndStopsWhenAnotherStarts() {
        // The home directory and server address are set before the model is built.
        System.setProperty("user.home", tmp.newFolder("home").path)
        System.setProperty("fury.server", "127.0.0.1:9")
        val first = writeTestVideo(tmp.newFile("first.mp4"), seconds = 3).path
        val second = writeTestVideo(tmp.newFile("second.mp4"), seconds = 3).path
        val vm = MainViewModel()
        compose.setContent {
            Column {
                VideoPlayerBubble(first, Modifier.size(200.dp, 120.dp).testTag("first"), vm)
                VideoPlayerBubble(second, Modifier.size(200.dp, 120.dp).testTag("second"), vm)
            }
        }
        compose.onNodeWithTag("first").performClick()
        compose.waitUntil(5000) { played("first") > 0 }
        val early = played("first")
        // A second, larger reading shows the video advancing rather than being drawn once.
        compose.waitUntil(5000) { played("first") > early }
        assertEquals(first, vm.videoManager.currentPlayingVideoPath)

        compose.onNodeWithTag("second").performClick()
        compose.waitUntil(5000) { played("second") > 0 }
        assertEquals(second, vm.videoManager.currentPlayingVideoPath)
        // Zero played pixels in the first bubble show it stopped when the second one started.
        assertEquals(0, played("first"), "the first bubble is back to its thumbnail")
    }
}
