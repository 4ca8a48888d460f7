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
        state.openLocalPath(video.path, autoPlay = true)

        val deadline = System.currentTimeMillis() + 5000
        while (state.sliderPos <= 0f && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val first = state.sliderPos
        assertTrue(state.hasMedia && state.isPlaying, "opened and playing")
        assertEquals("00:02", state.durationText)
        Thread.sleep(400)
        assertTrue(state.sliderPos > first, "position advances: $first -> ${state.sliderPos}")
        assertTrue(ended.await(5, TimeUnit.SECONDS), "end reported")
        assertNull(state.error)
        assertTrue(state.sliderPos > 900f)
    }
}
