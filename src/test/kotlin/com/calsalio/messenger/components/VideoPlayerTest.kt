/*
 * Opens a generated 2-second clip in composemediaplayer's VideoPlayerState with autoplay. The test
 * checks that it reports the right duration, that its position advances, and that it signals the
 * end through onPlaybackEnded. It also checks that playback takes real time.
 */
package com.calsalio.messenger.components

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VideoPlayerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun openLocalPathDecodesTheVideoToItsEnd() {
        val video = writeTestVideo(tmp.newFile("clip.mp4"), seconds = 2)
        val state = VideoPlayerState()
        val ended = CountDownLatch(1)
        state.onPlaybackEnded = { ended.countDown() }
        val started = System.currentTimeMillis()
        state.openLocalPath(video.path, autoPlay = true)

        // Polls every 20 ms for up to 3 s and returns either way; the asserts that follow report
        // any failure.
        fun waitFor(cond: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 3000
            while (!cond() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        }
        waitFor { state.sliderPos > 0f }
        val first = state.sliderPos
        assertTrue(state.hasMedia && state.isPlaying, "opened and playing")
        assertEquals("00:02", state.durationText)
        waitFor { state.sliderPos > first }
        assertTrue(state.sliderPos > first, "position advances: $first -> ${state.sliderPos}")
        assertTrue(ended.await(5, TimeUnit.SECONDS), "end reported")
        // At least 1800 ms for a 2 s clip shows it was not played faster than real time.
        assertTrue(System.currentTimeMillis() - started >= 1800, "played at its own pace")
        assertNull(state.error)
        assertTrue(state.sliderPos > 900f)
    }
}
