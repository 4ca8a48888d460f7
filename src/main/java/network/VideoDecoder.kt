/*
 * Decodes H.264 Annex B packets into tightly packed BGR24 byte arrays and passes each one to
 * CallVideoTextures as the remote picture. start allocates the codec context, a packet and two
 * frames. feed copies bytes into the packet, sends it, then drains every decoded frame and
 * converts it through a swscale context that is rebuilt whenever the decoded size changes. Every
 * public method takes the same lock, and onSize is reported on each start and whenever the decoded
 * size differs from the last known size.
 */
package network

import java.util.concurrent.atomic.AtomicBoolean
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.ffmpeg.global.swscale
import org.bytedeco.ffmpeg.swscale.SwsContext
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.DoublePointer

/**
 * onSize is invoked while the lock is held, so a callback that blocks also stalls decoding.
 */
class VideoDecoder(
    private val onSize: (Int, Int) -> Unit
) {
    private var ctx: AVCodecContext? = null
    private var packet: AVPacket? = null
    private var frame: AVFrame? = null
    private var bgrFrame: AVFrame? = null
    private var sws: SwsContext? = null
    /**
     * Holds the size passed to start until a frame arrives, then the size of each decoded frame;
     * uploadBgr compares against it to decide when to rebuild the scaler.
     */
    private var width = 0
    private var height = 0
    private val running = AtomicBoolean(false)
    private var started = false

    private val lock = Any()

    fun start(w: Int = VideoQuality.DEFAULT.width, h: Int = VideoQuality.DEFAULT.height) {
        synchronized(lock) {
            // Frees any previous decoder first, so a repeated start begins from a fresh context
            // instead of leaving the old one allocated.
            stopInternal()
            width = w; height = h
            val codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264)
                ?: error("H264 decoder missing")
            val c = avcodec.avcodec_alloc_context3(codec)
            // On open failure the new context is released before throwing, because it is not yet
            // in ctx and stopInternal could not reach it.
            if (avcodec.avcodec_open2(c, codec, null as AVDictionary?) < 0) {
                avcodec.avcodec_free_context(c)
                error("Cannot open H264 decoder")
            }
            ctx = c
            packet = avcodec.av_packet_alloc()
            frame = avutil.av_frame_alloc()
            bgrFrame = avutil.av_frame_alloc()
            running.set(true)
            started = true
            onSize(w, h)
        }
    }

    fun reconfigure(w: Int, h: Int) {
        synchronized(lock) {
            // The same size with a live context only flushes buffered frames; any other size, or a
            // stopped decoder, gets a full restart.
            if (w == width && h == height && ctx != null) {
                flush()
                return
            }
            start(w, h)
        }
    }

    fun flush() {
        synchronized(lock) {
            try { ctx?.let { avcodec.avcodec_flush_buffers(it) } } catch (_: Exception) {}
        }
    }

    fun feed(annexB: ByteArray, isKey: Boolean) {
        if (annexB.isEmpty()) return
        synchronized(lock) {
            // While stopped, only a key packet restarts the decoder at the default size; delta
            // packets are dropped, since they depend on an earlier key frame.
            if (!running.get()) {
                if (!isKey) return
                try { start() } catch (e: Exception) {
                    println("VideoDecoder lazy start failed: ${e.message}")
                    return
                }
            }
            val c = ctx ?: return
            val pkt = packet ?: return
            val fr = frame ?: return

            try {
                avcodec.av_packet_unref(pkt)
                avutil.av_frame_unref(fr)
                // The packet buffer is sized to the input, then the bytes are copied one at a time
                // into native memory.
                if (avcodec.av_new_packet(pkt, annexB.size) < 0) return
                val dst = pkt.data()
                for (i in annexB.indices) dst.put(i.toLong(), annexB[i])

                val sendRet = avcodec.avcodec_send_packet(c, pkt)
                if (sendRet < 0) {
                    // A rejected key packet reopens the decoder at the last size, clamped to at
                    // least 1; a rejected delta packet is simply dropped.
                    if (isKey) {
                        println("VideoDecoder: send_packet failed on KEY, reopening")
                        try { start(width.coerceAtLeast(1), height.coerceAtLeast(1)) } catch (_: Exception) {}
                    }
                    return
                }
                // One packet can yield zero or more frames; receive_frame returns a negative code
                // once none are ready, which ends the loop.
                while (true) {
                    val r = avcodec.avcodec_receive_frame(c, fr)
                    if (r < 0) break
                    uploadBgr(fr)
                    avutil.av_frame_unref(fr)
                }
            } catch (e: Exception) {
                println("VideoDecoder feed error: ${e.message}")
            }
        }
    }

    private fun uploadBgr(src: AVFrame) {
        val w = src.width()
        val h = src.height()
        if (w <= 0 || h <= 0) return
        val dst = bgrFrame ?: return

        // Runs on the first frame and on any size change: it replaces the scaler, reallocates the
        // BGR frame with 32-byte alignment and reports the new size.
        if (sws == null || width != w || height != h) {
            try { sws?.let { swscale.sws_freeContext(it) } } catch (_: Exception) {}
            val fmt = src.format()
            sws = swscale.sws_getContext(
                w, h, fmt,
                w, h, avutil.AV_PIX_FMT_BGR24,
                swscale.SWS_BILINEAR, null, null, null as DoublePointer?
            )
            width = w; height = h
            try { avutil.av_frame_unref(dst) } catch (_: Exception) {}
            dst.format(avutil.AV_PIX_FMT_BGR24)
            dst.width(w); dst.height(h)
            avutil.av_frame_get_buffer(dst, 32)
            onSize(w, h)
        }

        val scaler = sws ?: return
        swscale.sws_scale(
            scaler,
            src.data(), src.linesize(),
            0, h,
            dst.data(), dst.linesize()
        )

        // Copy row by row to drop the line padding of the BGR frame.
        val stride = dst.linesize(0)
        // Example: a 426x240 frame gives 426*240*3 = 306720 bytes, 1278 per row, while the stride
        // may be larger when rows are padded.
        val out = ByteArray(w * h * 3)
        val srcPtr = BytePointer(dst.data(0))
        var dstOff = 0
        for (y in 0 until h) {
            for (x in 0 until w * 3) {
                out[dstOff + x] = srcPtr.get(y.toLong() * stride + x.toLong())
            }
            dstOff += w * 3
        }
        CallVideoTextures.updateRemoteBgr(out, w, h)
    }

    /**
     * clearRemote runs outside the lock, after the native resources are already freed.
     */
    fun stop() {
        synchronized(lock) { stopInternal() }
        CallVideoTextures.clearRemote()
    }

    /**
     * Each release is null-checked and wrapped so that one failure does not skip the rest; nulling
     * the fields afterwards means a second call frees nothing again.
     */
    private fun stopInternal() {
        running.set(false); started = false
        try { sws?.let { swscale.sws_freeContext(it) } } catch (_: Exception) {}
        sws = null
        try { packet?.let { avcodec.av_packet_free(it) } } catch (_: Exception) {}
        try { frame?.let { avutil.av_frame_free(it) } } catch (_: Exception) {}
        try { bgrFrame?.let { avutil.av_frame_free(it) } } catch (_: Exception) {}
        try { ctx?.let { avcodec.avcodec_free_context(it) } } catch (_: Exception) {}
        packet = null; frame = null; bgrFrame = null; ctx = null
    }
}
