/*
 * Holds the latest remote and local video frames as Compose ImageBitmaps. Each update converts a
 * BGR frame to RGBA inside one of two Skia bitmaps per stream, then publishes that bitmap and
 * flips which buffer counts as front. Updates are first rate-limited per stream by an atomic
 * timestamp, outside the lock. They then take the one lock that also guards the readers and the
 * clear methods. remoteGeneration and localGeneration are Compose state, bumped on each successful
 * present or clear so the UI can react. Buffers are reallocated when the frame size changes and
 * dropped on clear.
 */
package network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Shared remote/local video surfaces for call UI (desktop Skia).
 *
 * Uses **double-buffered** Skia [Bitmap]s: each frame draws into the back bitmap, then
 * `asComposeImageBitmap()` hands it to the compositor (BGR→RGBA conversion once per frame).
 *
 * Throttled to ~24 presents/s per stream.
 */
object CallVideoTextures {
    /**
     * One lock guards the buffers, sizes, front indexes and published bitmaps of both streams.
     */
    private val lock = Any()

    private var remoteW = 0
    private var remoteH = 0
    private var localW = 0
    private var localH = 0

    private var remoteBuf0: Bitmap? = null
    private var remoteBuf1: Bitmap? = null
    /**
     * Index (0 or 1) of the remote buffer last published; the next update writes into the other
     * one.
     */
    private var remoteFront = 0

    private var localBuf0: Bitmap? = null
    private var localBuf1: Bitmap? = null
    private var localFront = 0

    /** Front compose bitmaps (same underlying as buffers after swap — those are our Skia bms). */
    private var remoteCompose: ImageBitmap? = null
    private var localCompose: ImageBitmap? = null

    /** Bumps when a new remote frame was presented or the remote surface was cleared. */
    var remoteGeneration by mutableIntStateOf(0)
        private set

    /** Bumps when a new local preview frame was presented or the local surface was cleared. */
    var localGeneration by mutableIntStateOf(0)
        private set

    private val lastRemotePresentMs = AtomicLong(0)
    private val lastLocalPresentMs = AtomicLong(0)
    /** Min interval between presents. */
    private const val MIN_PRESENT_INTERVAL_MS = 1000L / 24L

    val remoteBitmap: ImageBitmap?
        get() = synchronized(lock) { remoteCompose }

    val localBitmap: ImageBitmap?
        get() = synchronized(lock) { localCompose }

    fun updateRemoteBgr(bgr: ByteArray, width: Int, height: Int, stride: Int = width * 3) {
        // The throttle check runs before taking the lock, so frames that would be dropped anyway
        // never contend for it.
        if (!shouldPresent(lastRemotePresentMs)) return
        synchronized(lock) {
            try {
                ensureRemote(width, height)
                // After ensureRemote allocates new buffers, front is 0, so the first frame goes
                // into remoteBuf1 and the next into remoteBuf0.
                val backIdx = 1 - remoteFront
                val back = if (backIdx == 0) remoteBuf0!! else remoteBuf1!!
                installBgr(back, bgr, width, height, stride)
                remoteCompose = back.asComposeImageBitmap()
                remoteFront = backIdx
                remoteGeneration++
            } catch (e: Exception) {
                println("CallVideoTextures remote upload failed: ${e.message}")
            }
        }
    }

    fun updateLocalBgr(bgr: ByteArray, width: Int, height: Int, stride: Int = width * 3) {
        if (!shouldPresent(lastLocalPresentMs)) return
        synchronized(lock) {
            try {
                ensureLocal(width, height)
                val backIdx = 1 - localFront
                val back = if (backIdx == 0) localBuf0!! else localBuf1!!
                installBgr(back, bgr, width, height, stride)
                localCompose = back.asComposeImageBitmap()
                localFront = backIdx
                localGeneration++
            } catch (e: Exception) {
                println("CallVideoTextures local upload failed: ${e.message}")
            }
        }
    }

    fun clearRemote() {
        synchronized(lock) {
            remoteBuf0 = null; remoteBuf1 = null
            remoteCompose = null
            remoteW = 0; remoteH = 0
            remoteFront = 0
            // Bumping the generation lets observers see that the surface is now empty. The next
            // update reallocates buffers because remoteBuf0 is null.
            remoteGeneration++
        }
    }

    fun clearLocal() {
        synchronized(lock) {
            localBuf0 = null; localBuf1 = null
            localCompose = null
            localW = 0; localH = 0
            localFront = 0
            localGeneration++
        }
    }

    fun clearAll() { clearRemote(); clearLocal() }

    private fun shouldPresent(lastMs: AtomicLong): Boolean {
        val now = System.currentTimeMillis()
        val prev = lastMs.get()
        // Example: prev 1000 and now 1030 gives 30 < 41, so the frame is skipped; at now 1041 it
        // is accepted.
        if (now - prev < MIN_PRESENT_INTERVAL_MS) return false
        // If two threads pass the check together, only the one whose compareAndSet succeeds
        // presents; the other returns false.
        return lastMs.compareAndSet(prev, now)
    }

    private fun allocBitmap(w: Int, h: Int): Bitmap {
        val bmp = Bitmap()
        // A false result becomes an exception, which the update methods catch and log.
        if (!bmp.allocPixels(ImageInfo.makeN32(w, h, ColorAlphaType.OPAQUE)))
            throw IllegalStateException("allocPixels ${w}x${h} failed")
        return bmp
    }

    private fun ensureRemote(w: Int, h: Int) {
        // Buffers are kept while the size is unchanged; any size change replaces both and resets
        // front to 0.
        if (remoteBuf0 != null && remoteW == w && remoteH == h) return
        remoteBuf0 = allocBitmap(w, h)
        remoteBuf1 = allocBitmap(w, h)
        remoteW = w; remoteH = h
        remoteFront = 0
    }

    private fun ensureLocal(w: Int, h: Int) {
        if (localBuf0 != null && localW == w && localH == h) return
        localBuf0 = allocBitmap(w, h)
        localBuf1 = allocBitmap(w, h)
        localW = w; localH = h
        localFront = 0
    }

    /** Fill [bmp] from BGR, converting to opaque RGBA. */
    private fun installBgr(
        bmp: Bitmap,
        bgr: ByteArray,
        w: Int,
        h: Int,
        stride: Int
    ) {
        // Output rows are tightly packed at w * 4 bytes. Source rows start at y * stride, so
        // padded BGR rows are supported. Example: width 640 with the default stride puts row y at
        // y * 1920.
        val rgba = ByteArray(w * h * 4)
        var o = 0
        for (y in 0 until h) {
            var i = y * stride
            for (x in 0 until w) {
                val b = bgr[i].toInt() and 0xFF
                val g = bgr[i + 1].toInt() and 0xFF
                val r = bgr[i + 2].toInt() and 0xFF
                rgba[o] = r.toByte()
                rgba[o + 1] = g.toByte()
                rgba[o + 2] = b.toByte()
                // Alpha is forced to 255 to match the OPAQUE alpha type.
                rgba[o + 3] = 0xFF.toByte()
                i += 3
                o += 4
            }
        }
        val info = ImageInfo(w, h, ColorType.RGBA_8888, ColorAlphaType.OPAQUE)
        // rowBytes w * 4 matches the packed rgba array built above.
        bmp.installPixels(info, rgba, w * 4)
    }
}
