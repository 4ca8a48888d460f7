/*
 * Builds and parses UDP media packets that start with a fixed 17-byte big-endian header, and
 * splits video frames into fragments that each fit one packet. The media type and a P2P bit share
 * one flag byte through packFlags, mediaType and isP2P. writeHeader fills a caller's buffer from
 * position 0 and leaves it positioned for the payload. parse reads that header back and copies out
 * the payload. fragmentVideoFrame prefixes each chunk with a 4-byte index and count through
 * writeVideoFrag, and parseVideoFrag reverses this on the receiving side.
 */
package network

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Binary UDP media packets.
 *
 * Header (17 bytes, big-endian):
 *   callId(8) ssrc(4) flags(1) seq(2) payloadLen(2)
 * flags: bit0=P2P, bits1-7=mediaType (0=Audio,1=VideoKey,2=VideoDelta)
 */
object CallMediaPacket {

    const val HEADER_SIZE = 17
    const val FRAG_HEADER_SIZE = 4
    const val MAX_PAYLOAD = 1200
    /**
     * 1200 - 4 = 1196 bytes of frame data per fragment, so a fragment's prefix plus its chunk
     * never exceeds MAX_PAYLOAD.
     */
    const val MAX_VIDEO_CHUNK = MAX_PAYLOAD - FRAG_HEADER_SIZE

    const val MEDIA_AUDIO = 0
    const val MEDIA_VIDEO_KEY = 1
    const val MEDIA_VIDEO_DELTA = 2

    /**
     * Media type goes in bits 1 and up, P2P in bit 0. For example, VIDEO_DELTA (2) with P2P gives
     * 0b101 = 5. toByte keeps only 8 bits, so types above 127 lose their high bit.
     */
    fun packFlags(mediaType: Int, isP2P: Boolean): Byte =
        (((mediaType shl 1) or (if (isP2P) 1 else 0)).toByte())

    /**
     * Masking with 0xFF before shifting stops sign extension when bit 7 is set. Flag 5 decodes to
     * type 2.
     */
    fun mediaType(flags: Byte): Int = (flags.toInt() and 0xFF) shr 1

    fun isP2P(flags: Byte): Boolean = (flags.toInt() and 1) != 0

    /**
     * Write header into [buf] starting at position 0.
     */
    fun writeHeader(
        buf: ByteBuffer,
        callId: Long,
        ssrc: Int,
        mediaType: Int,
        isP2P: Boolean,
        seq: Short,
        payloadLen: Int
    ) {
        buf.order(ByteOrder.BIG_ENDIAN)
        // clear sets position to 0 and limit to capacity, so the header always starts at 0 and the
        // position ends at 17. The caller can then put the payload directly.
        buf.clear()
        buf.putLong(callId)
        buf.putInt(ssrc)
        buf.put(packFlags(mediaType, isP2P))
        buf.putShort(seq)
        // payloadLen is cut to 16 bits, and parse reads it back as unsigned, so lengths up to
        // 65535 round-trip.
        buf.putShort(payloadLen.toShort())
    }

    data class Parsed(
        val ssrc: Int,
        val mediaType: Int,
        val isP2P: Boolean,
        val seq: Short,
        val payload: ByteArray
    )

    fun parse(data: ByteArray, length: Int): Parsed? {
        if (length < HEADER_SIZE) return null
        val bb = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN)
        /**
         * The callId is skipped and is not part of Parsed.
         */
        bb.position(8) // skip callId
        val ssrc = bb.int
        val flags = bb.get()
        val seq = bb.short
        val payloadLen = bb.short.toInt() and 0xFFFF
        /**
         * Rejects packets whose declared payload runs past the received bytes. Any bytes beyond
         * payloadLen are ignored.
         */
        if (payloadLen + HEADER_SIZE > length) return null
        val payload = if (payloadLen > 0) {
            val arr = ByteArray(payloadLen)
            System.arraycopy(data, HEADER_SIZE, arr, 0, payloadLen)
            arr
        } else ByteArray(0)
        return Parsed(ssrc, mediaType(flags), isP2P(flags), seq, payload)
    }

    // ── Video fragmentation ──────────────────────────────────────────────────

    data class VideoFrag(
        val fragIndex: Int,
        val fragCount: Int,
        val chunk: ByteArray
    )

    fun parseVideoFrag(payload: ByteArray): VideoFrag? {
        if (payload.size < FRAG_HEADER_SIZE) return null
        val bb = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        val idx = bb.short.toInt() and 0xFFFF
        val count = bb.short.toInt() and 0xFFFF
        /**
         * A zero count or an index outside 0 until count makes the fragment invalid.
         */
        if (count == 0 || idx >= count) return null
        val chunk = ByteArray(payload.size - FRAG_HEADER_SIZE)
        if (chunk.isNotEmpty()) {
            System.arraycopy(payload, FRAG_HEADER_SIZE, chunk, 0, chunk.size)
        }
        return VideoFrag(idx, count, chunk)
    }

    fun writeVideoFrag(out: ByteArray, offset: Int, fragIndex: Int, fragCount: Int, chunk: ByteArray, chunkOffset: Int, chunkLen: Int): Int {
        var pos = offset
        val bb = ByteBuffer.wrap(out, offset, FRAG_HEADER_SIZE + chunkLen).order(ByteOrder.BIG_ENDIAN)
        bb.putShort(fragIndex.toShort())
        bb.putShort(fragCount.toShort())
        pos += FRAG_HEADER_SIZE
        System.arraycopy(chunk, chunkOffset, out, pos, chunkLen)
        pos += chunkLen
        // Returns the bytes written, which is 4 + chunkLen.
        return pos - offset
    }

    /**
     * Split a video frame into fragment payloads (each with 4-byte frag header).
     */
    fun fragmentVideoFrame(frame: ByteArray): List<ByteArray> {
        if (frame.isEmpty()) return emptyList()
        // Ceiling division. A 2500-byte frame gives (2500 + 1195) / 1196 = 3 fragments carrying
        // 1196, 1196 and 108 bytes.
        val fragCount = (frame.size + MAX_VIDEO_CHUNK - 1) / MAX_VIDEO_CHUNK
        val out = ArrayList<ByteArray>(fragCount)
        var off = 0
        var idx = 0
        while (off < frame.size) {
            val take = minOf(MAX_VIDEO_CHUNK, frame.size - off)
            val payload = ByteArray(FRAG_HEADER_SIZE + take)
            writeVideoFrag(payload, 0, idx, fragCount, frame, off, take)
            out.add(payload)
            off += take
            idx++
        }
        return out
    }
}
