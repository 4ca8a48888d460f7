/*
 * Converts 16-bit PCM frames to Opus packets and back through an FFmpeg encoder and decoder. init
 * must run first: it releases any earlier native objects, opens both codecs with the same sample
 * rate and channel count, and then allocates one reusable frame and packet for each direction.
 * encode and decode each hold their own lock, so they can run on separate threads, while release
 * takes both locks before freeing anything. While any context, frame or packet they need is unset,
 * encode and decode return null; otherwise decode answers every failure with silence.
 */
package network

import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVChannelLayout
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec.*
import org.bytedeco.ffmpeg.global.avutil.*
import org.bytedeco.javacpp.FloatPointer
import org.bytedeco.javacpp.ShortPointer

class OpusCodec {
    private var encoder: AVCodecContext? = null
    private var decoder: AVCodecContext? = null

    private var encFrame: AVFrame? = null
    private var encPacket: AVPacket? = null

    private var decFrame: AVFrame? = null
    private var decPacket: AVPacket? = null

    /**
     * Replaced by each init; packetLossPct is kept across init calls and is applied when the
     * encoder opens.
     */
    private var sampleRate = 48000
    private var channels = 1
    private var packetLossPct = 0

    private var encBufReady = false
    /**
     * Volatile, and reset by init and release; it decides whether empty input goes to the
     * NULL-packet path or returns silence at once.
     */
    @Volatile private var decodePrimed = false  // set once first successful decode
    /**
     * Shared by send, receive and sample-format messages, so at most one of them is printed per
     * init; release leaves it as it is.
     */
    private var decodeFailLogged = false        // log first failure only

    /**
     * Separate locks let encode and decode run on different threads at the same time; release
     * takes both of them.
     */
    private val encodeLock = Object()
    private val decodeLock = Object()

    fun init(sampleRate: Int, channels: Int) {
        // Frees any previous contexts first, so calling init again does not leak native objects.
        release()
        this.sampleRate = sampleRate
        this.channels = channels
        decodePrimed = false
        decodeFailLogged = false
        encBufReady = false

        // --- Encoder ---
        val encCodec = avcodec_find_encoder(AV_CODEC_ID_OPUS)
            ?: throw IllegalStateException("Opus encoder not found in FFmpeg")

        encoder = avcodec_alloc_context3(encCodec)
            ?: throw IllegalStateException("Failed to alloc Opus encoder")

        val enc = encoder!!
        enc.sample_rate(sampleRate)
        enc.bit_rate(24000)
        enc.sample_fmt(AV_SAMPLE_FMT_FLT)

        // The default layout for the channel count, so for example channels = 1 gives mono.
        val chLayout = AVChannelLayout()
        av_channel_layout_default(chLayout, channels)
        enc.ch_layout(chLayout)

        // These options are read only by avcodec_open2. A loss value set before init, such as 10,
        // adds packet_loss "10" and fec "1".
        val opts = AVDictionary()
        av_dict_set(opts, "application", "voip", 0)
        av_dict_set(opts, "frame_duration", "20", 0)
        if (packetLossPct > 0) {
            av_dict_set(opts, "packet_loss", packetLossPct.toString(), 0)
            av_dict_set(opts, "fec", "1", 0)
        }

        // Fall back to the codec's first supported format if float isn't available
        if (encCodec.sample_fmts() != null) {
            // The supported-format list ends with -1; when float is not listed, the first listed
            // format is used, and encode converts samples to match it.
            var floatSupported = false
            val fmts = encCodec.sample_fmts()
            var i = 0
            while (fmts[i.toLong()] != -1) {
                if (fmts[i.toLong()] == AV_SAMPLE_FMT_FLT) { floatSupported = true; break }
                i++
            }
            if (!floatSupported) enc.sample_fmt(fmts[0])
        }

        val encRet = avcodec_open2(enc, encCodec, opts)
        // Freed whether or not the open succeeded.
        av_dict_free(opts)

        if (encRet < 0) {
            avcodec_free_context(enc)
            encoder = null
            throw IllegalStateException("Failed to open Opus encoder")
        }

        // --- Decoder ---
        val decCodec = avcodec_find_decoder(AV_CODEC_ID_OPUS)
            ?: throw IllegalStateException("Opus decoder not found in FFmpeg")

        decoder = avcodec_alloc_context3(decCodec)
            ?: throw IllegalStateException("Failed to alloc Opus decoder")

        val dec = decoder!!
        dec.sample_rate(sampleRate)

        val decLayout = AVChannelLayout()
        av_channel_layout_default(decLayout, channels)
        dec.ch_layout(decLayout)

        // The decoder is opened without options; only the rate and layout above configure it.
        val decRet = avcodec_open2(dec, decCodec, null as AVDictionary?)
        if (decRet < 0) {
            avcodec_free_context(dec)
            decoder = null
            throw IllegalStateException("Failed to open Opus decoder")
        }

        // Allocated only after both codecs open, then reused by every encode or decode call until
        // release.
        encFrame = av_frame_alloc()
        encPacket = av_packet_alloc()
        decFrame = av_frame_alloc()
        decPacket = av_packet_alloc()
    }

    /**
     * Clamps out-of-range input, so 150 becomes 100 and -5 becomes 0. With no open encoder, the
     * value is only stored and takes effect at the next init.
     */
    fun setPacketLossPercentage(percentage: Int) {
        packetLossPct = percentage.coerceIn(0, 100)
        val enc = encoder ?: return
        // Best-effort update of the open encoder; failures are ignored.
        try {
            av_opt_set(enc.priv_data(), "packet_loss", packetLossPct.toString(), 0)
            av_opt_set(enc.priv_data(), "fec", if (packetLossPct > 0) "1" else "0", 0)
        } catch (e: Exception) {
        }
    }

    /**
     * Writes frameSize samples into the frame; for a 20 ms frame at 48000 Hz that is 960. A
     * pcmData shorter than frameSize throws inside the try and returns null. null is also returned
     * whenever the encoder yields no packet for this call.
     */
    fun encode(pcmData: ShortArray, frameSize: Int): ByteArray? {
        synchronized(encodeLock) {
            val enc = encoder ?: return null
            val frame = encFrame ?: return null
            val pkt = encPacket ?: return null

            try {
                // Drops the previous call's buffer before the frame fields are changed and a new
                // buffer is allocated.
                av_frame_unref(frame)
                frame.nb_samples(frameSize)
                frame.format(enc.sample_fmt())
                frame.sample_rate(sampleRate)
                av_channel_layout_default(frame.ch_layout(), channels)

                // Buffer size comes from nb_samples, format and channel layout, so all of them
                // must be set before this call.
                if (av_frame_get_buffer(frame, 0) < 0) return null
                if (av_frame_make_writable(frame) < 0) return null

                // Only plane 0 is filled. The float paths scale by 1/32768, so -32768 becomes -1.0
                // and 16384 becomes 0.5.
                when (enc.sample_fmt()) {
                    AV_SAMPLE_FMT_S16 -> {
                        val ptr = ShortPointer(frame.data(0))
                        for (i in 0 until frameSize) ptr.put(i.toLong(), pcmData[i])
                    }
                    AV_SAMPLE_FMT_FLT, AV_SAMPLE_FMT_FLTP -> {
                        val ptr = FloatPointer(frame.data(0))
                        for (i in 0 until frameSize) ptr.put(i.toLong(), pcmData[i] / 32768f)
                    }
                    else -> {
                        val ptr = FloatPointer(frame.data(0))
                        for (i in 0 until frameSize) ptr.put(i.toLong(), pcmData[i] / 32768f)
                    }
                }

                // Clears the previous packet so it can receive the next output.
                av_packet_unref(pkt)

                val sendRet = avcodec_send_frame(enc, frame)
                if (sendRet < 0) return null

                // Reads at most one packet; any negative return, including one that only means no
                // packet is ready yet, ends in null.
                val ret = avcodec_receive_packet(enc, pkt)
                if (ret < 0) return null

                val size = pkt.size()
                if (size <= 0) return null
                val out = ByteArray(size)
                val src = pkt.data()
                // Copies the bytes into a Kotlin array, because pkt is reused and overwritten on
                // the next call.
                for (i in 0 until size) out[i] = src.get(i.toLong())
                return out
            } catch (e: Exception) {
                println("OpusCodec encode error: ${e.message}")
                return null
            }
        }
    }

    /**
     * Decode one Opus frame, or run loss concealment when [data] is null or empty.
     *
     * When data is null/empty, a NULL AVPacket is sent to the decoder instead of
     * real packet data. Until the first frame has been decoded successfully,
     * such calls just return silence.
     *
     * Every failure path returns a silent buffer of [frameSize] samples; null is
     * returned only when the codec has not been initialised.
     */
    fun decode(data: ByteArray?, frameSize: Int, decodeFec: Boolean): ShortArray? {
        synchronized(decodeLock) {
            val dec = decoder ?: return null
            val frame = decFrame ?: return null
            val pkt = decPacket ?: return null

            // Nothing to decode and decoder not yet primed — return silence silently.
            if ((data == null || data.isEmpty()) && !decodePrimed) {
                return ShortArray(frameSize)
            }

            return try {
                av_packet_unref(pkt)
                av_frame_unref(frame)
                // Set whenever a NULL packet was sent, so that the decoder is flushed after the
                // receive below.
                var drained = false

                if (data != null && data.isNotEmpty()) {
                    // Allocates a packet of exactly data.size bytes; the loop below fills it.
                    if (av_new_packet(pkt, data.size) < 0) return ShortArray(frameSize)
                    val dst = pkt.data()
                    for (i in data.indices) dst.put(i.toLong(), data[i])
                    val sendRet = avcodec_send_packet(dec, pkt)
                    if (sendRet < 0) {
                        if (!decodeFailLogged) {
                            println("OpusCodec: avcodec_send_packet failed: $sendRet")
                            decodeFailLogged = true
                        }
                        // FEC requests and an unprimed decoder get silence right away
                        if (decodeFec) return ShortArray(frameSize)
                        if (!decodePrimed) return ShortArray(frameSize)
                        // Otherwise fall back to the NULL-packet path
                        avcodec_send_packet(dec, null)
                        drained = true
                    }
                } else {
                    // null/empty data: send a NULL AVPacket
                    avcodec_send_packet(dec, null)
                    drained = true
                }

                // Reads a single frame; any frames still buffered in the decoder are discarded by
                // the flush that follows a NULL packet.
                val ret = avcodec_receive_frame(dec, frame)
                // A NULL packet leaves the decoder draining, refusing every later packet until it
                // is flushed.
                if (drained) avcodec_flush_buffers(dec)
                // Any negative code, whether from lack of output or end of stream, is turned into
                // silence.
                if (ret < 0) {
                    // Not logged for null data
                    if (!decodeFailLogged && data != null) {
                        println("OpusCodec: avcodec_receive_frame failed: $ret")
                        decodeFailLogged = true
                    }
                    // Return silence without setting decodePrimed.
                    return ShortArray(frameSize)
                }

                // Only a successful receive sets this, so later empty input goes to the
                // NULL-packet path instead of returning silence at once.
                decodePrimed = true
                samplesToPcm16(frame, frameSize)
            } catch (e: Exception) {
                println("OpusCodec decode error: ${e.message}")
                ShortArray(frameSize)
            }
        }
    }

    /**
     * Copies at most frameSize samples from plane 0; a shorter frame leaves the tail zero, so 480
     * decoded samples with frameSize 960 leave 480 zeros.
     */
    private fun samplesToPcm16(frame: AVFrame, frameSize: Int): ShortArray {
        val out = ShortArray(frameSize)
        val nb = if (frame.nb_samples() > frameSize) frameSize else frame.nb_samples()

        when (frame.format()) {
            AV_SAMPLE_FMT_S16 -> {
                val ptr = ShortPointer(frame.data(0))
                for (i in 0 until nb) out[i] = ptr.get(i.toLong())
            }
            AV_SAMPLE_FMT_FLT -> {
                val ptr = FloatPointer(frame.data(0))
                // Scales by 32767, truncates toward zero and clamps: 0.5 gives 16383, and 1.2
                // gives 39320, which is clamped to 32767.
                for (i in 0 until nb) out[i] = (ptr.get(i.toLong()) * 32767f).toInt().coerceIn(-32768..32767).toShort()
            }
            AV_SAMPLE_FMT_FLTP -> {
                val ptr = FloatPointer(frame.data(0))
                for (i in 0 until nb) out[i] = (ptr.get(i.toLong()) * 32767f).toInt().coerceIn(-32768..32767).toShort()
            }
            else -> {
                // Unknown formats are read as float, and the message goes through the shared flag,
                // so it is printed at most once per init.
                val ptr = FloatPointer(frame.data(0))
                for (i in 0 until nb) out[i] = (ptr.get(i.toLong()) * 32767f).toInt().coerceIn(-32768..32767).toShort()
                if (!decodeFailLogged) {
                    println("OpusCodec: unexpected sample_fmt=${frame.format()}, treating as float")
                    decodeFailLogged = true
                }
            }
        }
        return out
    }

    /**
     * Takes encodeLock before decodeLock; any other code that holds both must take them in this
     * order, or the two threads could deadlock.
     */
    fun release() {
        synchronized(encodeLock) {
            synchronized(decodeLock) {
                // Each free has its own try block, so one failure does not stop the other objects
                // from being freed.
                try { encPacket?.let { av_packet_free(it) } } catch (e: Exception) {}
                try { decPacket?.let { av_packet_free(it) } } catch (e: Exception) {}
                try { encFrame?.let { av_frame_free(it) } } catch (e: Exception) {}
                try { decFrame?.let { av_frame_free(it) } } catch (e: Exception) {}
                try { encoder?.let { avcodec_free_context(it) } } catch (e: Exception) {}
                try { decoder?.let { avcodec_free_context(it) } } catch (e: Exception) {}
                // Cleared fields make encode and decode return null until init runs again.
                encoder = null
                decoder = null
                encFrame = null
                encPacket = null
                decFrame = null
                decPacket = null
                decodePrimed = false
                encBufReady = false
            }
        }
    }
}
