package network

import com.google.protobuf.ByteString
import fury.v3.Fury3
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Fury3 transport, client side.
 *
 * Holds the socket, the length framing, the ephemeral handshake and the
 * per-direction GCM nonces of one session.
 *
 * Wire summary:
 *   frame = magic+flags byte (0xA0 | flags) + 3-byte big-endian length +
 *           body. Bit0 of flags = GCM-encrypted, bit1 = gzip. No CRC.
 *   handshake: ephemeral ECDH P-256; the client sends its raw public point
 *   in plaintext, the server answers with its point and an ECDSA signature
 *   over both points under a pinned identity key; the AES key is the
 *   SHA-256 of the ECDH shared secret.
 *   post-handshake: AES-GCM, nonce = per-direction 4-byte salt ||
 *   8-byte big-endian seq. Incoming frames may skip up to READ_SEQ_SLACK
 *   sequence numbers ahead.
 */
class SecureNetLayer {

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    // Serialises sends so that each frame hits the wire whole and the write
    // counter advances in wire order.
    private val sendMutex = Mutex()

    // Handshake completion, not TCP liveness: a socket can be connected while
    // the session is dead. Volatile — read across the reader/writer threads.
    @Volatile
    var isHandshakeComplete: Boolean = false
        private set

    // Session key; kept in memory across reconnects so the session can be resumed.
    private var sharedKey: SecretKeySpec? = null
    private var clientSalt = ByteArray(4)
    private var serverSalt = ByteArray(4)
    private var writeSeq = 0L // last sequence number sent
    private var readSeq = 0L // last sequence number successfully opened
    // Server-issued session id used for resume; null after wipeSession().
    private var sessionId: Long? = null

    // Decrypted frames received during resume; readMessage returns them
    // before touching the socket.
    private val stash = ArrayDeque<ByteArray>()

    val canResume: Boolean
        get() = sessionId != null && sharedKey != null

    /**
     * Id 0 is ignored, so it can never be used for resume.
     */
    fun rememberSession(id: Long) { if (id != 0L) sessionId = id }

    fun close() {
        closeSocket()
    }

    private fun closeSocket() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        input = null
        output = null
        // Clearing this flag blocks sendEncrypted and readMessage, while the key material survives
        // for resume.
        isHandshakeComplete = false
    }

    fun isConnected(): Boolean =
        socket?.isConnected == true && socket?.isClosed == false

    fun wipeSession() {
        closeSocket()
        sharedKey = null
        // Fresh zero salts are placeholders; the handshake replaces them before any seal.
        clientSalt = ByteArray(4)
        serverSalt = ByteArray(4)
        writeSeq = 0
        readSeq = 0
        sessionId = null
        stash.clear()
    }

    /** TCP connect with a fresh handshake. Logs only the exception message on failure. */
    suspend fun connect(host: String, port: Int, readTimeoutMs: Int = 90000): Boolean = withContext(Dispatchers.IO) {
        try {
            // Fresh material per connect.
            wipeSession()
            if (!openSocket(host, port, readTimeoutMs)) return@withContext false
            if (performHandshake()) {
                isHandshakeComplete = true
                return@withContext true
            } else {
                // A failed signature or malformed reply leaves no key behind.
                wipeSession()
                return@withContext false
            }
        } catch (e: Exception) {
            Log.d("NetworkService", "Fury3 handshake failed: ${e.message}")
            wipeSession()
            return@withContext false
        }
    }

    enum class ResumeOutcome { OK, REJECTED, IO_ERROR }

    /**
     * Reopen the transport keeping the session key, proving it to the server
     * with the resume proof. On success the first encrypted frame from the
     * server is stashed for readMessage.
     */
    suspend fun resume(host: String, port: Int, readTimeoutMs: Int = 90000): ResumeOutcome =
        withContext(Dispatchers.IO) {
            // With no session material there is nothing to prove, so this returns REJECTED without
            // touching the network.
            val sid = sessionId ?: return@withContext ResumeOutcome.REJECTED
            val key = sharedKey ?: return@withContext ResumeOutcome.REJECTED
            try {
                // Only the socket is dropped here; the key, salts, seqs and sessionId are kept for
                // the proof and for the resumed stream.
                closeSocket()
                if (!openSocket(host, port, readTimeoutMs)) return@withContext ResumeOutcome.IO_ERROR
                val env = Fury3.Envelope.newBuilder()
                    .setReqId(0)
                    .setResume(
                        Fury3.Resume.newBuilder()
                            .setSessionId(sid)
                            .setProof(ByteString.copyFrom(resumeProof(sid, key))),
                    )
                    .build()
                writeFrame(env.toByteArray(), encrypted = false, gzip = false)
                val f = readFrame() ?: return@withContext ResumeOutcome.IO_ERROR
                // A cleartext reply means the server declined; any encrypted reply is taken as
                // acceptance.
                if (!f.encrypted) {
                    // The reject may be gzip-flagged, unlike the handshake reply.
                    val reject = Fury3.Envelope.parseFrom(maybeGunzip(f))
                    Log.d("NetworkService", "Fury3 resume rejected ${reject.resumeReject.reason}")
                    // The rejected session is dropped, so the next connect is a fresh handshake.
                    wipeSession()
                    return@withContext ResumeOutcome.REJECTED
                }
                // Decrypting advances readSeq; the plaintext is handed to the
                // caller via readMessage.
                stash.addLast(openFrame(f))
                isHandshakeComplete = true
                return@withContext ResumeOutcome.OK
            } catch (e: Exception) {
                Log.d("NetworkService", "Fury3 resume failed: ${e::class.java.simpleName}: ${e.message}")
                closeSocket()
                // Unlike REJECTED, this keeps sessionId and key, so canResume stays true.
                return@withContext ResumeOutcome.IO_ERROR // session material is kept for a retry
            }
        }

    /** Encrypt + send one frame. Suspends until the frame is fully on the wire. */
    suspend fun sendEncrypted(protobuf: ByteArray) {
      sendMutex.withLock {
        // Both checks are needed: a connected socket after resume's closeSocket still has no
        // completed session until the flag is set.
        if (!isConnected() || !isHandshakeComplete) throw IOException("Fury3: not connected")
        // Compress before the seal: GCM ciphertext is incompressible.
        val wire = if (protobuf.size > Config.COMPRESS_MIN) gzipBytes(protobuf) else protobuf
        // The nonce uses seq = writeSeq + 1, so the first frame after a handshake is sealed with
        // seq 1. A seq must never be reused under the same key and clientSalt.
        val seq = writeSeq + 1
        val sealed = seal(wire, seq)
        // Advance as soon as the seq is consumed by a seal: a failed write may
        // already have put the frame on the wire, and the key outlives the socket.
        writeSeq = seq
        // The gzip flag is derived from the same threshold as the compression above.
        writeFrame(sealed, encrypted = true, gzip = protobuf.size > Config.COMPRESS_MIN)
      }
    }

    /** Next message in wire order: stashed resume frames first, then the socket. */
    suspend fun readMessage(): ByteArray? = withContext(Dispatchers.IO) {
        // Stashed frames are returned even if the handshake flag has since been cleared, because
        // they were already authenticated.
        if (stash.isNotEmpty()) return@withContext stash.removeFirst()
        try {
            // Null is the single signal for "no more data": closed, timed out, cleartext, or
            // undecryptable.
            if (!isHandshakeComplete) return@withContext null
            val f = readFrame() ?: return@withContext null
            if (!f.encrypted) {
                Log.d("NetworkService", "Fury3: unexpected cleartext after handshake")
                closeSocket()
                return@withContext null
            }
            openFrame(f)
        } catch (e: Exception) {
            Log.d("NetworkService", "Fury3 read failed: ${e::class.java.simpleName}: ${e.message}")
            closeSocket()
            null
        }
    }

    // ------------------------------------------------------------------
    // Transport + framing
    // ------------------------------------------------------------------

    private fun openSocket(host: String, port: Int, readTimeoutMs: Int): Boolean {
        return try {
            val s = Socket()
            // Connect gives up after 10 seconds independently of the read timeout.
            s.connect(InetSocketAddress(host, port), 10000)
            s.tcpNoDelay = true
            try { s.keepAlive = true } catch (_: Exception) {}
            // A read that waits longer than readTimeoutMs throws, and readMessage then closes the
            // socket, so an idle server must send within this window.
            s.soTimeout = readTimeoutMs
            socket = s
            // Writes are buffered, so writeFrame must flush for the frame to leave.
            output = BufferedOutputStream(s.getOutputStream(), 32 * 1024)
            input = DataInputStream(s.getInputStream())
            true
        } catch (e: Exception) {
            Log.d("NetworkService", "Fury3 connect ${e::class.java.simpleName}: ${e.message}")
            closeSocket()
            false
        }
    }

    private fun performHandshake(): Boolean {
        val kp = generateKeyPair()

        val hello = Fury3.Envelope.newBuilder()
            .setReqId(0)
            .setHandshakeClient(
                Fury3.HandshakeClient.newBuilder()
                    .setPublicKey(ByteString.copyFrom(kp.second)),
            )
            .build()
        writeFrame(hello.toByteArray(), encrypted = false, gzip = false)

        val f = readFrame() ?: return false
        // The handshake reply must be plaintext and uncompressed.
        if (f.encrypted || f.gzip) return false
        val envelope = Fury3.Envelope.parseFrom(f.body)
        // Any other envelope type in place of the server handshake ends the attempt.
        if (!envelope.hasHandshakeServer()) return false

        val hs = envelope.handshakeServer
        val serverPoint = hs.publicKey.toByteArray()
        val sig = hs.signature.toByteArray()
        // Requiring 65 bytes starting with 0x04 ensures that P256_SPKI_PREFIX plus this point
        // forms a well-formed 91-byte SPKI below.
        if (serverPoint.size != 65 || serverPoint[0].toInt() != 0x04) return false
        if (sig.isEmpty()) return false

        return verifyAndDerive(kp.first, kp.second, serverPoint, sig)
    }

    /**
     * Read one frame header and body in full, validating magic, reserved bits
     * and length before reading the body.
     */
    private fun readFrame(): RawFrame? {
        val pre = ByteArray(4)
        if (!readExactly(pre, 4)) return null
        val first = pre[0].toInt() and 0xFF
        // The upper nibble is the magic; bits 2-3 are reserved and must be
        // zero; bits 0-1 are the encrypted/gzip flags.
        if ((first and 0xF0) != FRAME_MAGIC) {
            throw IOException("Fury3: bad magic 0x${first.toString(16)}")
        }
        // Bits 2 and 3 must be zero; bits 0 and 1 carry the encrypted and gzip flags.
        if ((first and 0x0C) != 0) {
            throw IOException("Fury3: reserved flag bits set 0x${first.toString(16)}")
        }
        // 3-byte big-endian length.
        val n = ((pre[1].toInt() and 0xFF) shl 16) or
                ((pre[2].toInt() and 0xFF) shl 8) or
                (pre[3].toInt() and 0xFF)
        // Zero-length frames are rejected. The 3-byte field could express up to 16,777,215, but
        // MAX_BODY caps bodies at 5,242,880 before anything is allocated.
        if (n <= 0 || n > MAX_BODY) throw IOException("Fury3: bad length $n")
        val body = ByteArray(n)
        if (!readExactly(body, n)) return null
        return RawFrame(
            encrypted = (first and FLAG_ENCRYPTED) != 0,
            gzip = (first and FLAG_GZIP) != 0,
            body = body,
        )
    }

    /**
     * Decrypt, trying each seq up to [READ_SEQ_SLACK] ahead of readSeq and
     * advancing readSeq only on success.
     */
    private fun openFrame(frame: RawFrame): ByteArray {
        val key = sharedKey ?: throw IOException("Fury3: no session key")
        val base = readSeq
        var lastFailure: Exception? = null
        // Each candidate seq costs a full GCM attempt, so an undecryptable frame runs all
        // READ_SEQ_SLACK (128) tries before failing. With readSeq = 10, seqs 11 through 138 are
        // tried in order.
        for (step in 1..READ_SEQ_SLACK) {
            val seq = base + step
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce(serverSalt, seq)))
                val plain = cipher.doFinal(frame.body)
                // readSeq jumps to the matched seq, so any skipped seqs below it can never be
                // opened later. After a match at 15 from base 10, the next frame is tried from 16.
                readSeq = seq
                if (step > 1) {
                    Log.d("NetworkService", "Fury3: read seq skip $base -> $seq")
                }
                // Decompress after the open so only authenticated bytes ever
                // reach the inflater.
                return if (frame.gzip) gunzipBytes(plain) else plain
            } catch (e: Exception) {
                // Only the last failure is kept as the cause; earlier mismatches are expected when
                // seqs are skipped.
                lastFailure = e
            }
        }
        throw IOException("Fury3: decrypt failed (no seq in +${READ_SEQ_SLACK})", lastFailure)
    }

    /** Body of a cleartext frame, inflated when the gzip flag is set. */
    private fun maybeGunzip(frame: RawFrame): ByteArray {
        return if (frame.gzip) gunzipBytes(frame.body) else frame.body
    }

    private fun writeFrame(body: ByteArray, encrypted: Boolean, gzip: Boolean) {
        // MAX_BODY stays below 2^24, so the 3-byte length never truncates.
        if (body.size > MAX_BODY) throw IOException("Fury3: frame ${body.size} exceeds $MAX_BODY")
        var first = FRAME_MAGIC
        if (encrypted) first = first or FLAG_ENCRYPTED
        if (gzip) first = first or FLAG_GZIP
        val n = body.size
        val pre = byteArrayOf(
            first.toByte(), // 0xA0 | flags
            (n ushr 16).toByte(), // 3-byte big-endian length
            (n ushr 8).toByte(),
            n.toByte(),
        )
        // On any write error, close the socket: a partial frame may already
        // be on the wire, so the stream can no longer be trusted.
        val out = output ?: throw IOException("Fury3: no output")
        // Any partial write closes the socket, so the next send fails fast instead of corrupting
        // framing.
        try {
            out.write(pre)
            out.write(body)
            // Without the flush, a frame smaller than 32 KiB could sit in the buffer indefinitely.
            out.flush()
        } catch (e: Exception) {
            closeSocket()
            throw e
        }
    }

    private fun seal(plain: ByteArray, seq: Long): ByteArray {
        val key = sharedKey ?: throw IOException("Fury3: no session key")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(clientSalt, seq)))
        return cipher.doFinal(plain)
    }

    /** 4-byte direction salt || 8-byte big-endian seq. */
    private fun nonce(salt: ByteArray, seq: Long): ByteArray {
        val n = ByteArray(12)
        System.arraycopy(salt, 0, n, 0, 4)
        // Big-endian: for seq = 1, bytes 4 to 10 are zero and byte 11 is 0x01.
        n[4] = (seq ushr 56).toByte()
        n[5] = (seq ushr 48).toByte()
        n[6] = (seq ushr 40).toByte()
        n[7] = (seq ushr 32).toByte()
        n[8] = (seq ushr 24).toByte()
        n[9] = (seq ushr 16).toByte()
        n[10] = (seq ushr 8).toByte()
        n[11] = seq.toByte()
        return n
    }

    /**
     * "RESUME" | sessionId | current time in ms | writeSeq, sealed under the
     * shared key with a fresh random 12-byte GCM nonce. The proof is
     * nonce || ciphertext.
     */
    private fun resumeProof(sessionId: Long, key: SecretKeySpec): ByteArray {
        // Layout is 6 ("RESUME") + 8 (sessionId) + 8 (time) + 8 (writeSeq) = 30 bytes. The
        // finished proof is 12 nonce + 30 + 16 tag = 58 bytes.
        val plain = ByteArray(30)
        System.arraycopy(RESUME_MAGIC, 0, plain, 0, 6)
        ByteBuffer.wrap(plain, 6, 8).putLong(sessionId)
        ByteBuffer.wrap(plain, 14, 8).putLong(System.currentTimeMillis())
        // This sends the current writeSeq, which is kept across reconnects by closeSocket and
        // reset only by a handshake or wipeSession.
        ByteBuffer.wrap(plain, 22, 8).putLong(writeSeq)
        val nonce = ByteArray(12)
        // The random nonce cannot collide with the counter nonces in normal use only by chance;
        // the proof reuses the session key, not a separate one.
        SecureRandom().nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        val sealed = cipher.doFinal(plain)
        val out = ByteArray(12 + sealed.size)
        System.arraycopy(nonce, 0, out, 0, 12)
        System.arraycopy(sealed, 0, out, 12, sealed.size)
        return out
    }

    /** Fill [buffer] completely from the DataInputStream, looping through any fragmentation. */
    private fun readExactly(buffer: ByteArray, bytesNeeded: Int): Boolean {
        var totalRead = 0
        while (totalRead < bytesNeeded) {
            val n = input?.read(buffer, totalRead, bytesNeeded - totalRead) ?: -1
            // A read of 0 or -1 means end of stream here. A zero-length request cannot occur
            // because the loop stops at bytesNeeded.
            if (n <= 0) return false
            totalRead += n
        }
        return true
    }

    // ------------------------------------------------------------------
    // Key exchange
    // ------------------------------------------------------------------

    /** Ephemeral ECDH P-256. Returns the private key and the 65-byte SEC1 uncompressed public point. */
    private fun generateKeyPair(): Pair<PrivateKey, ByteArray> {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        val kp = kpg.generateKeyPair()
        val priv = kp.private
        val spki = kp.public.encoded
        // The SPKI encoding of an uncompressed P-256 key is 91 bytes: a 26-byte header followed by
        // the 65-byte point, so the last 65 bytes are the point.
        val point = spki.takeLast(65).toByteArray() // strip the P-256 SubjectPublicKeyInfo header
        return priv to point
    }

    /**
     * Verify the ECDSA signature over (cPub || sPub) under the pinned server
     * identity key, then derive the AES-256 session key and both directions'
     * salts.
     */
    private fun verifyAndDerive(
        myPriv: PrivateKey,
        cPub: ByteArray,
        sPub: ByteArray,
        sig: ByteArray,
    ): Boolean {
        val kf = KeyFactory.getInstance("EC")

        // The signature must verify under the pinned identity key.
        val identity = kf.generatePublic(
            X509EncodedKeySpec(decodeHex(System.getProperty("fury.serverKey") ?: SERVER_LONG_TERM_KEY))
        )
        val verifyResult = java.security.Signature.getInstance("SHA256withECDSA").run {
            initVerify(identity)
            update(cPub)
            update(sPub)
            // The signature covers the client point followed by the server point, in that order.
            // Swapping the update calls would make every valid signature fail.
            verify(sig)
        }
        if (!verifyResult) return false

        val serverPub = kf.generatePublic(
            X509EncodedKeySpec(decodeHex(P256_SPKI_PREFIX + toHex(sPub)))
        )
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(myPriv)
        ka.doPhase(serverPub, true)
        val sharedSecret = ka.generateSecret() // raw 32-byte x-coordinate

        // SHA-256 yields 32 bytes, so the AES key is always AES-256.
        val keyBytes = java.security.MessageDigest.getInstance("SHA-256").digest(sharedSecret)
        sharedKey = SecretKeySpec(keyBytes, "AES")

        // Per-direction salts, bound by label.
        clientSalt = directionSalt(keyBytes, "fury3-c2s")
        serverSalt = directionSalt(keyBytes, "fury3-s2c")

        writeSeq = 0
        readSeq = 0
        return true
    }

    private fun directionSalt(aesKey: ByteArray, label: String): ByteArray {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        md.update(aesKey)
        md.update(label.toByteArray(Charsets.US_ASCII))
        // Salt = first 4 bytes of SHA-256(keyBytes || label). The distinct labels give each
        // direction its own nonce space under the shared key.
        return md.digest().copyOf(4)
    }

    /** gzip a message body; done before the seal. */
    private fun gzipBytes(data: ByteArray): ByteArray {
        val bos = java.io.ByteArrayOutputStream(data.size)
        java.util.zip.GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }

    /**
     * Inflate a gzip body under [MAX_PLAIN].
     * Counts the bytes actually produced rather than trusting any declared
     * size, because gzip's ISIZE field is 32-bit and wraps.
     */
    private fun gunzipBytes(data: ByteArray): ByteArray =
        java.util.zip.GZIPInputStream(java.io.ByteArrayInputStream(data)).use {
            // Reading one byte past MAX_PLAIN is how overflow is detected. Exactly MAX_PLAIN bytes
            // is accepted, and one more throws.
            it.readNBytes(MAX_PLAIN + 1).also { out ->
                if (out.size > MAX_PLAIN) {
                    throw IOException("Fury3: gunzip exceeds $MAX_PLAIN")
                }
            }
        }

    private fun decodeHex(s: String): ByteArray {
        val res = ByteArray(s.length / 2)
        for (i in res.indices) {
            // Character.digit returns -1 for a non-hex character, and an odd-length string drops
            // its final character.
            res[i] = ((Character.digit(s[i * 2], 16) shl 4) or Character.digit(s[i * 2 + 1], 16)).toByte()
        }
        return res
    }

    private fun toHex(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        val hex = "0123456789abcdef"
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xFF
            out[i * 2] = hex[v ushr 4]
            out[i * 2 + 1] = hex[v and 0xF]
        }
        return String(out)
    }

    private data class RawFrame(val encrypted: Boolean, val gzip: Boolean, val body: ByteArray)

    companion object {
        private const val FRAME_MAGIC = 0xA0
        /**
         * Long, so base + step stays in the seq's type.
         */
        private const val READ_SEQ_SLACK = 128L
        private const val FLAG_ENCRYPTED = 0x01
        private const val FLAG_GZIP = 0x02
        private const val MAX_BODY = 5 * 1024 * 1024
        // Post-inflate cap; bounds memory against a compression bomb.
        private const val MAX_PLAIN = 32 * 1024 * 1024

        // ASCII "RESUME".
        private val RESUME_MAGIC = "RESUME".toByteArray(Charsets.US_ASCII)

        // DER header of a P-256 SubjectPublicKeyInfo; the raw 65-byte point
        // (0x04 + X(32) + Y(32)) follows it.
        private const val P256_SPKI_PREFIX = "3059301306072a8648ce3d020106082a8648ce3d030107034200"

        // Pinned server identity key as an X.509 SubjectPublicKeyInfo; the fury.serverKey setting
        // (same hex form) points the client at another server.
        private const val SERVER_LONG_TERM_KEY =
            "3059301306072a8648ce3d020106082a8648ce3d03010703420004" +
            "6a8dd333646ef1423b6b66d9aea8c5787ec405558441757c33d450851f842f29" +
            "f9015703dfd2e9fe16b8bcae90c9704ebd1859e44f8c04b7ea488f871d2f2233"
    }
}
