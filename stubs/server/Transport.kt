// Stand-in for the messenger server: the program's real server can't be had here.
// This file is its transport side, the server half of what network/SecureNetLayer.kt speaks: frames
// (0xA0|flags, 3-byte length), the handshake signed with the identity key over cPub||sPub,
// ECDH P-256 -> SHA-256 AES key, direction salts, AES-GCM records with seqs, gzip, resume.
package stubs.server

import com.google.protobuf.ByteString
import fury.v3.Fury3
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The identity key pair, read from a PEM file holding a PRIVATE KEY (PKCS#8) and a PUBLIC KEY block. */
class Identity(file: File) {
    val privateKey: PrivateKey
    val publicKey: PublicKey

    init {
        val text = file.readText()
        fun block(name: String): ByteArray = Base64.getMimeDecoder().decode(
            text.substringAfter("-----BEGIN $name-----").substringBefore("-----END $name-----").trim()
        )
        val kf = KeyFactory.getInstance("EC")
        privateKey = kf.generatePrivate(PKCS8EncodedKeySpec(block("PRIVATE KEY")))
        publicKey = kf.generatePublic(X509EncodedKeySpec(block("PUBLIC KEY")))
    }

    /** X.509 SubjectPublicKeyInfo as hex: the value of the client's fury.serverKey setting. */
    val publicHex: String get() = publicKey.encoded.joinToString("") { "%02x".format(it) }

    fun sign(vararg parts: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(privateKey)
        parts.forEach { update(it) }
        sign()
    }
}

object Wire {
    const val MAGIC = 0xA0
    const val ENCRYPTED = 0x01
    const val GZIP = 0x02
    const val MAX_BODY = 5 * 1024 * 1024
    const val GZIP_OVER = 512
    const val SEQ_SLACK = 128
    private const val P256_SPKI_PREFIX = "3059301306072a8648ce3d020106082a8648ce3d030107034200"

    class Frame(val encrypted: Boolean, val gzip: Boolean, val body: ByteArray)

    fun read(input: DataInputStream): Frame? {
        val pre = ByteArray(4)
        try { input.readFully(pre) } catch (_: EOFException) { return null }
        val first = pre[0].toInt() and 0xFF
        if ((first and 0xF0) != MAGIC || (first and 0x0C) != 0) throw IOException("bad frame byte 0x${first.toString(16)}")
        val n = ((pre[1].toInt() and 0xFF) shl 16) or ((pre[2].toInt() and 0xFF) shl 8) or (pre[3].toInt() and 0xFF)
        if (n <= 0 || n > MAX_BODY) throw IOException("bad frame length $n")
        val body = ByteArray(n)
        try { input.readFully(body) } catch (_: EOFException) { return null }
        return Frame((first and ENCRYPTED) != 0, (first and GZIP) != 0, body)
    }

    fun write(out: OutputStream, body: ByteArray, encrypted: Boolean, gzip: Boolean) {
        val first = MAGIC or (if (encrypted) ENCRYPTED else 0) or (if (gzip) GZIP else 0)
        val n = body.size
        out.write(byteArrayOf(first.toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        out.write(body)
        out.flush()
    }

    fun gzip(data: ByteArray): ByteArray = ByteArrayOutputStream().also { bos -> GZIPOutputStream(bos).use { it.write(data) } }.toByteArray()
    fun gunzip(data: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }

    fun nonce(salt: ByteArray, seq: Long): ByteArray = ByteBuffer.allocate(12).put(salt, 0, 4).putLong(seq).array()

    fun salt(key: ByteArray, label: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(key); update(label.toByteArray(Charsets.US_ASCII)); digest() }.copyOf(4)

    /** Ephemeral P-256 pair: private key and the 65-byte uncompressed point. */
    fun ephemeral(): Pair<PrivateKey, ByteArray> {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        return kp.private to kp.public.encoded.takeLast(65).toByteArray()
    }

    /** AES key = SHA-256 of the ECDH secret between [mine] and the peer's raw point. */
    fun agree(mine: PrivateKey, peerPoint: ByteArray): ByteArray {
        val hex = P256_SPKI_PREFIX + peerPoint.joinToString("") { "%02x".format(it) }
        val spki = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        val ka = KeyAgreement.getInstance("ECDH").apply { init(mine); doPhase(peer, true) }
        return MessageDigest.getInstance("SHA-256").digest(ka.generateSecret())
    }
}

/**
 * One transport session: its key and seqs outlive the TCP connection, so the client can resume it.
 * Envelopes for the client wait in [outbox]; the connection's writer seals and sends them in order.
 */
class Session(val id: Long, keyBytes: ByteArray) {
    val key = SecretKeySpec(keyBytes, "AES")
    private val c2sSalt = Wire.salt(keyBytes, "fury3-c2s")
    private val s2cSalt = Wire.salt(keyBytes, "fury3-s2c")
    var readSeq = 0L
    private var writeSeq = 0L
    @Volatile var login: String? = null
    @Volatile var conn: Connection? = null
    @Volatile var lastActive = System.currentTimeMillis()
    /** An all-chats forward sync is under way (its SyncState went out with the first page). */
    var syncOpen = false
    val outbox = LinkedBlockingDeque<Fury3.Envelope>()

    fun send(env: Fury3.Envelope) { outbox.add(env) }

    fun open(body: ByteArray): ByteArray {
        for (step in 1..Wire.SEQ_SLACK) {
            val seq = readSeq + step
            try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Wire.nonce(c2sSalt, seq)))
                val plain = c.doFinal(body)
                readSeq = seq
                return plain
            } catch (_: Exception) {}
        }
        throw IOException("session $id: no seq opens the frame")
    }

    /** Seals with the next server-to-client seq and writes the frame; one writer at a time. */
    @Synchronized fun sealAndWrite(out: OutputStream, plain: ByteArray) {
        val gz = plain.size > Wire.GZIP_OVER
        val seq = ++writeSeq
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, Wire.nonce(s2cSalt, seq)))
        Wire.write(out, c.doFinal(if (gz) Wire.gzip(plain) else plain), encrypted = true, gzip = gz)
    }

    /** Checks a resume proof: nonce(12) || GCM("RESUME" | id | ms | writeSeq); returns the client's writeSeq. */
    fun checkProof(proof: ByteArray): Long? = try {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, proof.copyOfRange(0, 12)))
        val p = ByteBuffer.wrap(c.doFinal(proof, 12, proof.size - 12))
        val magic = ByteArray(6).also { p.get(it) }
        val sid = p.long
        val ms = p.long
        val clientWriteSeq = p.long
        val fresh = Math.abs(System.currentTimeMillis() - ms) < 5 * 60_000L
        if (String(magic, Charsets.US_ASCII) == "RESUME" && sid == id && fresh && clientWriteSeq >= readSeq) clientWriteSeq else null
    } catch (_: Exception) { null }
}

/** One TCP connection: handshake or resume, then a reader (this thread) and a writer thread. */
class Connection(private val socket: Socket, private val server: Server) {
    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = socket.getOutputStream().buffered(32 * 1024)
    @Volatile private var closed = false
    private var session: Session? = null

    fun close() {
        closed = true
        try { socket.close() } catch (_: Exception) {}
    }

    fun serve() {
        try {
            socket.soTimeout = 300_000
            socket.tcpNoDelay = true
            val first = Wire.read(input) ?: return
            if (first.encrypted) return
            val hello = Fury3.Envelope.parseFrom(if (first.gzip) Wire.gunzip(first.body) else first.body)
            val s = when {
                hello.hasHandshakeClient() -> handshake(hello.handshakeClient.publicKey.toByteArray()) ?: return
                hello.hasResume() -> resume(hello.resume) ?: return
                else -> return
            }
            session = s
            Thread({ writeLoop(s) }, "writer-${s.id}").apply { isDaemon = true }.start()
            while (!closed) {
                val f = Wire.read(input) ?: break
                if (!f.encrypted) break
                val plain = s.open(f.body)
                val env = try {
                    Fury3.Envelope.parseFrom(if (f.gzip) Wire.gunzip(plain) else plain)
                } catch (e: Exception) {
                    println("session ${s.id}: unreadable envelope: ${e.message}"); continue
                }
                s.lastActive = System.currentTimeMillis()
                server.handle(s, env)
            }
        } catch (e: Exception) {
            if (!closed) println("connection ${socket.remoteSocketAddress}: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            close()
            session?.let { server.connectionClosed(it, this) }
        }
    }

    private fun handshake(cPub: ByteArray): Session? {
        if (cPub.size != 65 || cPub[0].toInt() != 0x04) return null
        val (priv, sPub) = Wire.ephemeral()
        val keyBytes = Wire.agree(priv, cPub)
        val reply = Fury3.Envelope.newBuilder().setReqId(0).setHandshakeServer(
            Fury3.HandshakeServer.newBuilder().setPublicKey(ByteString.copyFrom(sPub))
                .setSignature(ByteString.copyFrom(server.identity.sign(cPub, sPub)))
        ).build()
        Wire.write(output, reply.toByteArray(), encrypted = false, gzip = false)
        return server.newSession(keyBytes).also { it.conn = this }
    }

    private fun resume(r: Fury3.Resume): Session? {
        val s = server.resumable(r.sessionId)
        val writeSeq = s?.checkProof(r.proof.toByteArray())
        if (s == null || writeSeq == null) {
            val reject = Fury3.Envelope.newBuilder().setResumeReject(
                Fury3.ResumeReject.newBuilder().setReason(if (s == null) "unknown session" else "bad proof")
            ).build()
            Wire.write(output, reject.toByteArray(), encrypted = false, gzip = false)
            return null
        }
        synchronized(server.lock) {
            s.conn?.close()
            s.readSeq = writeSeq
            s.conn = this
            s.syncOpen = false
            // Any encrypted frame accepts the resume: a ping goes first, then whatever waited for the client.
            s.outbox.addFirst(server.ping())
            server.resumed(s)
        }
        return s
    }

    private fun writeLoop(s: Session) {
        while (!closed && s.conn === this) {
            val env = s.outbox.poll(1, TimeUnit.SECONDS) ?: continue
            if (closed || s.conn !== this) { s.outbox.addFirst(env); break }
            try {
                s.sealAndWrite(output, env.toByteArray())
            } catch (e: Exception) {
                s.outbox.addFirst(env)
                close()
            }
        }
    }
}
