/*
 * Stores a complex message holding a voice file, an image and a video, then opens
 * MediaViewerScreen at the video. The test drives the viewer with keys: the left arrow moves to
 * the image and stops the video, and Escape calls onClose. The screen is composed only while open
 * is true, so closing removes it.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.components.writeTestVideo
import data.MessageEntity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import network.GlobalState
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import utils.ComplexPayload
import utils.FileData
import utils.PayloadHelper

@OptIn(ExperimentalTestApi::class)
class MediaViewerScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun opensAtTheClickedFileTurnsPagesAndCloses() {
        System.setProperty("user.home", tmp.newFolder("home").path)
        System.setProperty("fury.server", "127.0.0.1:9")
        utils.initDirs()
        // initDirs must run first so uploadsDir is set; the image and video are written there,
        // while voice_1.m4a is never written.
        val dir = GlobalState.uploadsDir!!
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(dir, "a.png"))
        val video = writeTestVideo(File(dir, "b.mp4"))
        val vm = MainViewModel()
        val files = listOf(FileData("voice_1.m4a", "voice"), FileData("a.png", "image"), FileData("b.mp4", "video"))
        // The file list goes into the message text as JSON, and the returned row id is what the
        // viewer opens.
        val msgId = runBlocking {
            vm.dao.insertMessage(MessageEntity(chatId = "bob", sender = "bob", nickname = "bob", timestamp = 1,
                text = PayloadHelper.toJson(ComplexPayload(files = files)), msgType = "complex"))
        }
        var open by mutableStateOf(true)
        // 2 is the video's index in files.
        compose.setContent { if (open) MediaViewerScreen(msgId, 2, vm, onClose = { open = false }) }

        // The voice file gets no page: the clicked video is the second of two.
        compose.waitUntil(5000) { compose.onAllNodes(androidx.compose.ui.test.hasText("2 / 2")).fetchSemanticsNodes().isNotEmpty() }
        // The viewer's video plays under its path prefixed with viewer:.
        compose.waitUntil(5000) { vm.videoManager.currentPlayingVideoPath == "viewer:${video.path}" }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
        // Waits for recomposition after the key, so the page label and player state have settled
        // before the checks.
        compose.waitForIdle()
        compose.onNodeWithText("1 / 2").assertExists()
        assertNull(vm.videoManager.currentPlayingVideoPath, "the video page left the screen")
        compose.onRoot().performKeyInput { pressKey(Key.Escape) }
        compose.waitForIdle()
        assertTrue(!open, "Escape closes the viewer")
    }
}
