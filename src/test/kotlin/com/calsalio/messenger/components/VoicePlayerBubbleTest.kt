/*
 * Writes a 2-second silent AAC file and shows VoicePlayerBubble wired to a MainViewModel's player
 * state, as a chat would. It checks that a click starts playback under message id 1. It also
 * checks that the time label goes from an unknown length to 00:01 / 00:02.
 */
package com.calsalio.messenger.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import com.calsalio.messenger.MainViewModel
import java.nio.ShortBuffer
import kotlin.test.assertEquals
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VoicePlayerBubbleTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun aVoiceMessagePlaysInItsBubbleWithItsLength() {
        System.setProperty("user.home", tmp.newFolder("home").path)
        System.setProperty("fury.server", "127.0.0.1:9")
        val voice = tmp.newFile("voice_1.m4a")
        FFmpegFrameRecorder(voice, 1).apply {
            audioCodec = avcodec.AV_CODEC_ID_AAC; sampleRate = 44100; format = "m4a"
            // Twenty writes of 4410 zero samples make 88200 samples, two seconds at 44100 Hz,
            // which the label later shows as 00:02.
            start(); repeat(20) { recordSamples(44100, 1, ShortBuffer.wrap(ShortArray(4410))) }; stop(); release()
        }
        val vm = MainViewModel()
        compose.setContent {
            // The bubble reads its playing flag and times from the model, and its click toggles
            // between stopAudio and playVoice for id 1.
            VoicePlayerBubble(
                fileName = voice.name,
                isPlaying = vm.currentPlayingMsgId == 1L,
                isLoading = false,
                progress = vm.playerProgress,
                currentTimeMillis = vm.playerCurrentTime,
                totalDurationMillis = vm.playerTotalDuration,
                onPlayClick = { if (vm.currentPlayingMsgId == 1L) vm.stopAudio() else vm.playVoice(1L, voice.path) },
                onSeek = { vm.seekAudio(it) },
                onSaveAs = {}
            )
        }
        // Before playback the length is unknown and shows as --:--.
        compose.onNodeWithText("00:00 / --:--").assertExists()
        // Clicks the first node under the root, which must start playback through onPlayClick.
        compose.onRoot().onChildren().onFirst().performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithTextSuffix("/ 00:02") }
        compose.waitUntil(5000) { vm.playerCurrentTime >= 1000 }
        compose.onNodeWithText("00:01 / 00:02").assertExists()
        assertEquals(1L, vm.currentPlayingMsgId)
    }

    /**
     * Despite its name, this matches the text anywhere in a node, through hasText with substring,
     * and reports whether any such node exists.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextSuffix(suffix: String) =
        onAllNodes(androidx.compose.ui.test.hasText(suffix, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
