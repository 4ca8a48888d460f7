/*
 * Runs camera capture and H.264 encoding on one daemon thread. start opens a camera and launches
 * captureLoop, which grabs pictures, drops those that come faster than the quality's frame rate
 * and hands the rest to encodeFrame. encodeFrame copies each BGR picture for the preview, rebuilds
 * the codec, scaler and YUV frame when the quality flag is set or the camera size changes,
 * converts the picture and drains every packet to the callback. The public setters only raise
 * volatile flags that the capture thread reads and clears, so the grabber and the encoder state
 * are used only by that thread once it runs. When the loop ends for any reason, its finally block
 * clears running and frees the grabber and the encoder.
 */
package network

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.avutil.AVRational
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.ffmpeg.global.swscale
import org.bytedeco.ffmpeg.swscale.SwsContext
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.DoublePointer
import org.bytedeco.javacpp.IntPointer
import org.bytedeco.javacpp.PointerPointer
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import platform.CameraDevices

/**
 * Local call video: grabs the camera through [CameraDevices], scales each picture to the chosen
 * [VideoQuality] (portrait sizes are turned for a landscape camera), encodes it as H.264 Annex B
 * (libopenh264 where FFmpeg has it) and hands every packet to [onEncodedFrame] with its key flag.
 * The camera picture itself goes to [CallVideoTextures] as the local preview.
 * [start] throws when no camera opens; later failures (a lost camera, a camera switch that opens
 * nothing) go to [onError] and end the capture.
 */
class VideoEncoder(
    private val onEncodedFrame: (ByteArray, Boolean) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * Set by start and cleared by stop and by the loop's finally block. The loop checks it once
     * per pass, so stop takes effect only after the current grab returns.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null
    private var grabber: FFmpegFrameGrabber? = null
    /**
     * Device-list index of the camera that last opened. A switch asks openCamera for the next
     * index, which wraps around.
     */
    private var cameraIndex = 0

    /**
     * Written by applyQuality from any thread and read by the capture thread for every picture.
     */
    @Volatile private var quality = VideoQuality.DEFAULT
    /**
     * Tells encodeFrame to rebuild the encoder on the next picture.
     */
    @Volatile private var qualityChanged = false
    @Volatile private var keyFrameRequested = true
    @Volatile private var switchRequested = false

    /**
     * Encoder state, created by openEncoder and freed by releaseEncoder, which nulls all four
     * together.
     */
    private var ctx: AVCodecContext? = null
    private var yuv: AVFrame? = null
    private var packet: AVPacket? = null
    private var sws: SwsContext? = null
    /**
     * Camera size the encoder was built for; 0 means no encoder.
     */
    private var srcW = 0
    private var srcH = 0
    /**
     * Picture counter in time_base units of 1/fps, restarted by each openEncoder.
     */
    private var pts = 0L
    /**
     * Wall-clock time of the last picture passed to the encoder, used by the rate check.
     */
    private var lastEncodeMs = 0L

    /**
     * Does nothing while running. The camera opens on the caller's thread, so having no camera
     * throws here and does not go to onError. The quality is stored first because openCamera asks
     * the camera for its fps.
     */
    fun start(quality: VideoQuality) {
        if (running.get()) return
        this.quality = quality
        grabber = openCamera(cameraIndex) ?: throw IllegalStateException("No camera available")
        running.set(true)
        thread = Thread({ captureLoop() }, "CallVideoEnc").apply { isDaemon = true; start() }
    }

    fun stop() {
        running.set(false)
        val t = thread
        thread = null
        // Waits up to 3 s for the loop to end, which frees the grabber and the encoder. The join
        // is skipped on the capture thread itself, for example when stop is called from a
        // callback, because that thread would wait on itself.
        if (t != null && t !== Thread.currentThread()) t.join(3000)
    }

    /**
     * An equal quality is ignored, so it causes no encoder rebuild and no forced key frame.
     */
    fun applyQuality(quality: VideoQuality) {
        if (quality == this.quality) return
        this.quality = quality
        qualityChanged = true
    }

    fun requestKeyFrame() { keyFrameRequested = true }

    fun switchCamera() { switchRequested = true }

    private fun openCamera(index: Int): FFmpegFrameGrabber? {
        // A failure to list devices counts as having no camera.
        val devices = try { CameraDevices.current.list() } catch (e: Exception) { emptyList() }
        if (devices.isEmpty()) return null
        // Tries every camera once, starting at index, so a switch falls back to the next that opens.
        for (i in devices.indices) {
            // With 3 devices and index 2, this tries 2, 0 and then 1. An index equal to the list
            // size, as a switch from the last camera passes, wraps to 0.
            val idx = (index + i) % devices.size
            try {
                val g = CameraDevices.current.open(devices[idx], quality.fps.toDouble())
                cameraIndex = idx
                return g
            } catch (e: Exception) {
                println("VideoEncoder: camera ${devices[idx]} failed: ${e.message}")
            }
        }
        return null
    }

    private fun captureLoop() {
        try {
            while (running.get()) {
                // The switch happens on this thread, between grabs, so the grabber is never closed
                // while grabImage is using it. The key-frame request makes the new camera's first
                // picture an IDR.
                if (switchRequested) {
                    switchRequested = false
                    closeGrabber()
                    CameraDevices.current.invalidate()
                    grabber = openCamera(cameraIndex + 1)
                    keyFrameRequested = true
                }
                val g = grabber
                // Happens only after a switch finds no camera that opens, because start never
                // launches the loop without one. Returning here still runs the finally block.
                if (g == null) {
                    onError("No camera could be opened")
                    return
                }
                // A null picture skips the pass and leaves the rate clock unchanged.
                val frame = g.grabImage() ?: continue
                val now = System.currentTimeMillis()
                // The camera may deliver more pictures than the quality's frame rate; extras are
                // dropped.
                if (now - lastEncodeMs < 1000L / quality.fps) continue
                lastEncodeMs = now
                encodeFrame(frame)
            }
        } catch (e: Exception) {
            // An exception raised after stop has cleared running is not reported.
            if (running.get()) onError(e.message ?: "Video capture failed")
        } finally {
            running.set(false)
            closeGrabber()
            releaseEncoder()
        }
    }

    private fun encodeFrame(frame: Frame) {
        val w = frame.imageWidth
        val h = frame.imageHeight
        // Only a first plane held as a ByteBuffer is used; any other frame is skipped.
        val buf = frame.image?.getOrNull(0) as? ByteBuffer ?: return
        if (w <= 0 || h <= 0) return
        val stride = frame.imageStride

        // Rows can be padded past w * 3 bytes, so the copy is stride * h bytes. For example, a
        // stride of 1920 and a height of 480 give 921600 bytes. duplicate leaves the grabber's
        // buffer position alone. A buffer shorter than stride * h leaves the end of the array
        // zero.
        val bgr = ByteArray(stride * h)
        buf.duplicate().apply { rewind() }.get(bgr, 0, minOf(bgr.size, buf.capacity()))
        // The preview gets every picture that passed the rate check, before any encoder work.
        CallVideoTextures.updateLocalBgr(bgr, w, h, stride)

        // The quality is read once, so the rebuild and the rest of this picture use one value even
        // while applyQuality runs elsewhere.
        val q = quality
        if (ctx == null || qualityChanged || w != srcW || h != srcH) {
            // The flag is cleared before the rebuild, so a change that arrives during the rebuild
            // sets it again and causes another rebuild on the next picture.
            qualityChanged = false
            openEncoder(w, h, q)
            keyFrameRequested = true
        }
        val c = ctx ?: return
        val out = yuv ?: return
        val pkt = packet ?: return

        avutil.av_frame_make_writable(out)
        // Native copy for swscale, closed as soon as the scaling is done. BGR24 is packed, so only
        // plane 0 and its stride are passed.
        val src = BytePointer(bgr.size.toLong())
        src.put(bgr, 0, bgr.size)
        swscale.sws_scale(
            sws, PointerPointer<BytePointer>(src, null, null, null), IntPointer(stride, 0, 0, 0),
            0, h, out.data(), out.linesize()
        )
        src.close()
        out.pts(pts++)
        // A forced I picture makes the encoder emit an IDR with SPS/PPS, which the receiver needs
        // after a quality change or a new camera.
        out.pict_type(if (keyFrameRequested) avutil.AV_PICTURE_TYPE_I else avutil.AV_PICTURE_TYPE_NONE)
        // The request is used up by this picture even if avcodec_send_frame then rejects it.
        keyFrameRequested = false

        // A rejected picture is dropped without any packet.
        if (avcodec.avcodec_send_frame(c, out) < 0) return
        // Takes packets until the encoder has no more output for now.
        while (avcodec.avcodec_receive_packet(c, pkt) >= 0) {
            // The bytes are copied out before av_packet_unref releases the packet's buffer, so the
            // callback gets an array independent of the packet.
            val bytes = ByteArray(pkt.size())
            pkt.data().get(bytes)
            val isKey = (pkt.flags() and avcodec.AV_PKT_FLAG_KEY) != 0
            avcodec.av_packet_unref(pkt)
            onEncodedFrame(bytes, isKey)
        }
    }

    private fun openEncoder(w: Int, h: Int, q: VideoQuality) {
        releaseEncoder()
        // Presets are portrait; a landscape camera is encoded at the same size turned sideways.
        val outW = if (w > h) q.height else q.width
        val outH = if (w > h) q.width else q.height
        // libopenh264 is asked for by name first, then the default H264 encoder. error throws, and
        // captureLoop reports that through onError.
        val codec = avcodec.avcodec_find_encoder_by_name("libopenh264")
            ?: avcodec.avcodec_find_encoder(avcodec.AV_CODEC_ID_H264)
            ?: error("H264 encoder missing")
        val c = avcodec.avcodec_alloc_context3(codec)
        c.width(outW); c.height(outH)
        // Matches pts, which goes up by one per picture.
        c.time_base(AVRational().num(1).den(q.fps))
        c.framerate(AVRational().num(q.fps).den(1))
        c.pix_fmt(avutil.AV_PIX_FMT_YUV420P)
        c.bit_rate(q.bitrateBps.toLong())
        // A key frame at least every fps * 2 pictures, which is 30 pictures at 15 fps.
        c.gop_size(q.fps * 2)
        // With no B-frames, packets come out in capture order without reordering delay.
        c.max_b_frames(0)
        if (avcodec.avcodec_open2(c, codec, null as AVDictionary?) < 0) {
            avcodec.avcodec_free_context(c)
            error("Cannot open H264 encoder")
        }
        ctx = c
        yuv = avutil.av_frame_alloc().also {
            it.format(avutil.AV_PIX_FMT_YUV420P); it.width(outW); it.height(outH)
            avutil.av_frame_get_buffer(it, 32)
        }
        packet = avcodec.av_packet_alloc()
        sws = swscale.sws_getContext(
            w, h, avutil.AV_PIX_FMT_BGR24, outW, outH, avutil.AV_PIX_FMT_YUV420P,
            swscale.SWS_BILINEAR, null, null, null as DoublePointer?
        )
        // Stored for the size check in encodeFrame.
        srcW = w; srcH = h
        pts = 0L
    }

    /**
     * Each free sits in its own try, so one failure does not stop the others. Null fields are
     * skipped, so this can run more than once.
     */
    private fun releaseEncoder() {
        try { sws?.let { swscale.sws_freeContext(it) } } catch (_: Exception) {}
        try { packet?.let { avcodec.av_packet_free(it) } } catch (_: Exception) {}
        try { yuv?.let { avutil.av_frame_free(it) } } catch (_: Exception) {}
        try { ctx?.let { avcodec.avcodec_free_context(it) } } catch (_: Exception) {}
        sws = null; packet = null; yuv = null; ctx = null
        srcW = 0; srcH = 0
    }

    /**
     * Stops and then releases the camera, ignores errors from either and always leaves grabber
     * null.
     */
    private fun closeGrabber() {
        try { grabber?.stop() } catch (_: Exception) {}
        try { grabber?.release() } catch (_: Exception) {}
        grabber = null
    }
}
