package network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import platform.PlatformAudio

class AudioCallEngine(
    private val callId: Long,
    private val serverIp: String,
    private val onP2PStatusChanged: (Boolean) -> Unit,
    private val onTimeout: () -> Unit,
    /**
     * Вызывается при появлении (true) и остановке (false) входящего видео собеседника.
     */
    private val onRemoteVideoChanged: ((Boolean) -> Unit)? = null
) {
    private val TAG = "AudioEngine"

    // --- Candidate dedup ---
    @Volatile
    private var lastCandidatesProcessTime = 0L

    // --- Jitter Buffer Config ---
    private val PREBUFFER_PACKETS = 8      // ~160ms pre-buffer at startup and after starvation
    val MAX_PLC_FRAMES = 5
    val MAX_CONSECUTIVE_MISSES = 8

    // --- Play sequence tracking ---
    // @Volatile make this thread-safe for reading from Network Thread without blocking Playback Thread
    @Volatile var currentPlaySeq: Short = 0
    var starvationPLC = 0

    // --- Timeouts ---
    private val CALL_TIMEOUT_MS = 8000
    private val SOCKET_TIMEOUT_MS = 2000

    // --- P2P Config ---
    val MAX_P2P_RETRY = 4
    /**
     * The first gathering fires about 1s after start, then one every 20000ms. At most
     * MAX_P2P_RETRY (4) attempts run until a changed candidate list resets the count.
     */
    private var P2P_RETRY_INTERVAL = 20000L // 20s
    private val P2P_TIMEOUT = 2500L
    private val P2P_PROBE_LIMIT = 3000L // P2P probe window

    var p2pRetryCount = 0 // Counter for P2P attempts
    @Volatile private var socket: DatagramSocket? = null
    
    private val isRunning = AtomicBoolean(false)
    
    // Состояние микрофона в call-режиме. @Volatile — читается record-потоком.
    @Volatile var isMuted = false
    
    // Исходящее видео вкл/выкл и качество, байт которого ставится перед ключевыми кадрами
    // в [sendEncodedVideoFrame].
    @Volatile var isVideoEnabled = false
    @Volatile var videoQuality: VideoQuality = VideoQuality.DEFAULT

    /**
     * The value lies in [0, Int.MAX_VALUE). Incoming packets carrying it are treated as own echo
     * and dropped.
     */
    private val localSSRC = (Math.random() * Int.MAX_VALUE).toInt()
    private var recordThread: Thread? = null
    private var playThread: Thread? = null
    private var netReceiveThread: Thread? = null

    // Входящее видео собеседника: декодер, сборка фрагментов по seq и счётчик seq исходящих
    // кадров. [onRemoteVideoSize] сообщает наружу размер картинки, полученный от декодера.
    /** Декодер ждёт свежий ключевой кадр вместо p-кадров — пока не придёт первый I-кадр, и
     *  после смены качества (декодер переконфигурирован, p-кадры без ключа в нём мусор). */
    @Volatile private var waitingForKeyFrame = true

    /**
     * Считается ли входящее видео сейчас активным (сообщается через [onRemoteVideoChanged]).
     */
    @Volatile private var remoteVideoActive = false

    private val videoDecoder = VideoDecoder { w, h -> onRemoteVideoSize?.invoke(w, h) }
    private var onRemoteVideoSize: ((Int, Int) -> Unit)? = null
    private val videoSeq = AtomicInteger(0)
    private val videoSendLock = Any()
    private val videoReassembly = ConcurrentHashMap<Short, VideoFrameAssembly>()

    // SupervisorJob: a failing child coroutine doesn't cancel its siblings
    private val engineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var gatheringJob: Job? = null
    private var watchdogJob: Job? = null

    private var sourceLine: SourceDataLine? = null
    private var targetLine: TargetDataLine? = null
    private val opusCodec = OpusCodec()

    // --- P2P fields ---
    @Volatile private var p2pProbeStartTime = 0L
    @Volatile private var p2pSessionStartTime = 0L
    @Volatile private var lastP2PConfirmation = 0L
    @Volatile var p2pLastTry = 0L

    @Volatile private var currentTarget: InetSocketAddress? = null
    
    val fixedServerAddr = InetSocketAddress(serverIp, Config.currentServer().AUDIO_PORT)

    // Cache KeepAlive template
    private var keepAlivePacket: DatagramPacket? = null

    @Volatile private var isP2P = false
    
    // Whether the peer reports that it receives our P2P packets
    @Volatile private var remoteConfirmsP2P = false
    
    // Время последнего пакета, пришедшего напрямую от пира (не с сервера).
    @Volatile private var lastP2PPacketTime = 0L
    
    // List for Pinging all candidates
    private val peerCandidates = CopyOnWriteArrayList<InetSocketAddress>()

    private var isMediaStarted = false
    private var lastMediaTime = System.currentTimeMillis()

    // --- Jitter Buffer ---
    // Map: seq → ByteArray (encoded Opus frame)
    private val jitterBuffer = ConcurrentHashMap<Short, ByteArray>()
    
    // Max Sequence Seen (for rebase protection)
    @Volatile var maxSeqSeen: Short = 0

    private val OP_UDP_CANDIDATES: Byte = 10

    fun setOnRemoteVideoSize(cb: ((Int, Int) -> Unit)?) {
        onRemoteVideoSize = cb
    }

    fun start() {
        if (isRunning.get()) return
        println("$TAG: Starting AudioEngine callId=$callId server=$serverIp")

        // Mark this engine as active
        activeCall = this
        
        isP2P = false  // Reset P2P
        
        // isRunning is set before initSocket because stop() does nothing unless isRunning was
        // true. Without this, a failed init would leave activeCall pointing at this engine.
        isRunning.set(true)

        // Init Socket
        if (!initSocket()) {
            stop()
            return
        }

        // Init Opus
        try {
            // Mono, expected packet loss 15%.
            opusCodec.init(SAMPLE_RATE, 1)
            opusCodec.setPacketLossPercentage(15)
        } catch (e: Exception) {
            println("$TAG: Opus init failed: ${e.message}")
            stop()
            return
        }

        // Cache KeepAlive Packet
        val kaBuffer = ByteArray(8)
        // The keep-alive body is the callId as 8 big-endian bytes, ByteBuffer's default order.
        ByteBuffer.wrap(kaBuffer).putLong(0, callId)
        keepAlivePacket = DatagramPacket(kaBuffer, 8, fixedServerAddr)
        
        // Immediate P2P try?
        p2pLastTry = System.currentTimeMillis() - P2P_RETRY_INTERVAL + 1000 // Wait 1s then try
        
        lastMediaTime = System.currentTimeMillis() // Reset watchdog
        isMediaStarted = true

        // Start Threads
        startNetworkReceiveThread()
        startRecordThread()
        startPlayThread()
        startP2PWatchdog()
        startRemoteVideoWatch()
    }

    /**
     * Закодированный кадр СВОЕГО видео — режется на фрагменты и шлётся тем же медиа-каналом,
     * что аудио (тип 1 — ключевой, 2 — обычный); путь выбирает [sendMediaPacket].
     * No-op пока колл не идёт, видео выключено или кадр пуст.
     */
    fun sendEncodedVideoFrame(frame: ByteArray, isKeyFrame: Boolean) {
        if (!isRunning.get() || !isVideoEnabled || frame.isEmpty()) return
        val type = if (isKeyFrame) CallMediaPacket.MEDIA_VIDEO_KEY
            else CallMediaPacket.MEDIA_VIDEO_DELTA
        // I-кадр несёт один байт качества перед данными кадра (p-кадры идут как есть).
        // Приёмник по нему переконфигурирует декодер на новое разрешение.
        val wireFrame = if (isKeyFrame) {
            val q = VideoQuality.wireQualityByte(videoQuality)
            ByteArray(1 + frame.size).also {
                it[0] = q
                System.arraycopy(frame, 0, it, 1, frame.size)
            }
        } else frame
        val fragments = CallMediaPacket.fragmentVideoFrame(wireFrame)
        if (fragments.isEmpty()) return
        // videoSendLock удерживается между выделением seq и отправкой фрагментов —
        // параллельные вызовы не перемежают фрагменты разных кадров.
        synchronized(videoSendLock) {
            // All fragments of one frame share this seq, and the receiver groups them by it. The
            // counter is independent of the audio seq; the receiver keeps the two apart by media
            // type.
            val seqBase = videoSeq.incrementAndGet().toShort()
            for (fragPayload in fragments) {
                sendMediaPacket(type, seqBase, fragPayload)
            }
        }
    }

    /**
     * Шлёт один медиа-пакет: пиру напрямую, пока P2P подтверждён недавно или идёт проба,
     * и на сервер, пока P2P не подтверждён пиром и не стабилен (а также первые 3с P2P-сессии).
     */
    private fun sendMediaPacket(type: Int, seq: Short, payload: ByteArray) {
        val sock = socket ?: return
        if (sock.isClosed) return
        val sendBuf = ByteArray(CallMediaPacket.HEADER_SIZE + payload.size)
        val bb = ByteBuffer.wrap(sendBuf)
        // The isP2P bit tells the peer that its direct packets reach this side. On receipt it
        // refreshes lastP2PConfirmation, which gates both send routes.
        CallMediaPacket.writeHeader(bb, callId, localSSRC, type, isP2P, seq, payload.size)
        if (payload.isNotEmpty()) System.arraycopy(payload, 0, sendBuf, CallMediaPacket.HEADER_SIZE, payload.size)
        val len = CallMediaPacket.HEADER_SIZE + payload.size
        val p = DatagramPacket(sendBuf, len, fixedServerAddr)
        try {
            val now = System.currentTimeMillis()
            var target = currentTarget
            // Without a locked target, video always goes to the first candidate, while the record
            // thread rotates through all of them.
            if (target == null && peerCandidates.isNotEmpty()) target = peerCandidates[0]
            val probing = (now - p2pProbeStartTime) < P2P_PROBE_LIMIT

            // The direct copy is sent only while a confirmation is under 2000ms old or the probe
            // window (P2P_PROBE_LIMIT, 3000ms) is open. Outside that window the peer address gets
            // nothing.
            if (target != null && (now - lastP2PConfirmation < 2000 || probing)) {
                try { p.setSocketAddress(target); sock.send(p) } catch (_: Exception) {}
            }
            // The relay copy goes to the server in any of these cases: the peer has not confirmed
            // P2P; the confirmed session is under 3000ms old; no confirmation arrived in the last
            // 500ms; or this side is in P2P but has had no direct packet for 250ms. Both routes
            // can fire for the same packet, and the copies collapse by seq on receipt.
            if (!remoteConfirmsP2P || (p2pSessionStartTime > 0 && now - p2pSessionStartTime < 3000)
                || now - lastP2PConfirmation > 500 || (isP2P && now - lastP2PPacketTime > 250)
            ) {
                p.setSocketAddress(fixedServerAddr)
                try { sock.send(p) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    fun stop() {
        // getAndSet makes the teardown run once, even when stop() is reached from the watchdog and
        // another thread together.
        if (!isRunning.getAndSet(false)) return
        
        activeCall = null

        // Closing the socket first makes a blocked receive() throw. The receive thread then finds
        // isRunning false and leaves its loop.
        try { socket?.close() } catch (_: Exception) {}
        try { sourceLine?.stop(); sourceLine?.flush() } catch (_: Exception) {}
        try { targetLine?.stop() } catch (_: Exception) {}

        engineScope.cancel()

        recordThread?.interrupt()
        playThread?.interrupt()
        netReceiveThread?.interrupt()

        try { targetLine?.close() } catch (_: Exception) {}
        try { sourceLine?.close() } catch (_: Exception) {}
        targetLine = null
        sourceLine = null

        try { opusCodec.release() } catch (_: Exception) {}
        try { videoDecoder.stop() } catch (_: Exception) {}
        videoReassembly.clear()
        lastRemoteVideoTime = 0L
        if (remoteVideoActive) {
            remoteVideoActive = false
            onRemoteVideoChanged?.invoke(false)
        }
        jitterBuffer.clear()
    }

    // ─────────────────────────────────────────────────────────────
    //  Init
    // ─────────────────────────────────────────────────────────────

    private fun initSocket(): Boolean {
        return try {
            // Несвязанный сокет с SO_REUSEADDR, буферами по 64 КБ и таймаутом приёма.
            val s = DatagramSocket(null).apply {
                reuseAddress = true
                receiveBufferSize = 65536
                sendBufferSize = 65536
                soTimeout = SOCKET_TIMEOUT_MS
                // IP_TOS 0xB8 (DSCP EF — Expedited Forwarding) на исходящий UDP;
                // где не поддерживается — просто пропускаем.
                try {
                    trafficClass = 0xB8
                } catch (_: Exception) {}
            }
            // бинд к порту 0 — порт выбирает ОС.
            s.bind(InetSocketAddress(0))
            socket = s
            true
        } catch (e: Exception) {
            println("$TAG: initSocket failed: ${e.message}")
            false
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  Audio Format (48kHz, 16-bit, mono)
    // ─────────────────────────────────────────────────────────────

    private fun audioFormat() = AudioFormat(SAMPLE_RATE.toFloat(), 16, 1, true, false)

    // ─────────────────────────────────────────────────────────────
    //  Запись с МИКРОФОНА → Opus → UDP
    // ─────────────────────────────────────────────────────────────

    // Record thread (CallRecord)
    private fun startRecordThread() {
        recordThread = Thread({
            try {
                val format = audioFormat()
                // 960 samples at 2 bytes each give 1920 bytes per 20ms frame.
                val frameBytes = FRAME_SIZE_SAMPLES * 2  // PCM_16BIT = 2 bytes/sample

                // The line buffer is max(1920*8, 8192) = 15360 bytes, about 160ms of 48kHz 16-bit
                // mono.
                val line = PlatformAudio.current.openMic(format, maxOf(frameBytes * 8, 8192))
                if (line == null) { println("$TAG: Microphone not supported at 48kHz"); return@Thread }

                line.start()
                targetLine = line

                // Reusable buffers
                val pcmData = ShortArray(FRAME_SIZE_SAMPLES)
                val byteBuf = ByteArray(frameBytes)
                // Pre-alloc sendBuf once
                val sendBuf = ByteArray(1500)
                val bbSend = ByteBuffer.wrap(sendBuf)
                
                var seq: Short = 0

                var p2pCursor = 0

                while (isRunning.get()) {
                    // Read full frame
                    var read = 0
                    while (read < frameBytes && isRunning.get()) {
                        val n = line.read(byteBuf, read, frameBytes - read)
                        if (n < 0) break
                        read += n
                    }
                    
                    // A short read, when the line returned -1 or the engine stopped, discards the
                    // partial frame; the next pass starts a fresh one.
                    if (read < frameBytes) continue

                    // PCM bytes → ShortArray (little-endian)
                    val bb = ByteBuffer.wrap(byteBuf).order(ByteOrder.LITTLE_ENDIAN)
                    for (i in pcmData.indices) pcmData[i] = bb.short

                    // Muted: no encoding; a header-only packet is still sent.
                    val currentEncodedData = if (!isMuted) opusCodec.encode(pcmData, FRAME_SIZE_SAMPLES) else null
                    
                    // seq starts at 1 and wraps through negative Short values. The receiver's
                    // seqDiff treats it as unsigned.
                    seq++

                    // Write into pre-allocated buffer via ByteBuffer position
                    val rawData = currentEncodedData ?: ByteArray(0)
                    CallMediaPacket.writeHeader(
                        bbSend, callId, localSSRC,
                        CallMediaPacket.MEDIA_AUDIO, isP2P, seq, rawData.size
                    )
                    if (currentEncodedData != null && currentEncodedData.isNotEmpty()) {
                        // Payload is written only if it fits into the rest of the buffer
                        if (bbSend.remaining() >= currentEncodedData.size) bbSend.put(currentEncodedData)
                    }
                    // The length covers what was written: header plus payload, or the header alone
                    // when the payload did not fit in the 1500-byte buffer.
                    val packetLen = bbSend.position()

                    // Отправка (Dual-Send logic)
                    val p = DatagramPacket(sendBuf, packetLen, fixedServerAddr)
                    // A missing or closed socket skips the send after seq has already advanced, so
                    // the receiver sees a gap.
                    val sock = socket ?: continue
                    if (sock.isClosed) continue

                    val now = System.currentTimeMillis()
                    var target = currentTarget
                    // A snapshot: the network thread may replace the candidates meanwhile.
                    val candidates = peerCandidates.toList()
                    if (target == null && candidates.isNotEmpty()) {
                        // With no locked target, each audio frame goes to the next candidate in
                        // turn. With three candidates, frames go to index 1, 2, 0, 1 and so on, so
                        // every announced address gets probed.
                        p2pCursor = (p2pCursor + 1) % candidates.size
                        target = candidates[p2pCursor]
                    }

                    val probing = (now - p2pProbeStartTime) < P2P_PROBE_LIMIT

                    // 1. Отправка ПИРУ (P2P Route) — когда цель известна и P2P недавно подтверждён или идёт проба
                    if (target != null && (now - lastP2PConfirmation < 2000 || probing)) {
                        try {
                            p.setSocketAddress(target)
                            sock.send(p)
                        } catch (_: Exception) {}
                    }

                    // 2. Отправка СЕРВЕРУ (Relay Route) — пока P2P не подтверждён пиром и не стабилен
                    if (!remoteConfirmsP2P ||
                        (p2pSessionStartTime > 0 && now - p2pSessionStartTime < 3000) ||
                        now - lastP2PConfirmation > 500 ||
                        (isP2P && now - lastP2PPacketTime > 250)
                    ) {
                        p.setSocketAddress(fixedServerAddr)
                        try {
                            sock.send(p)
                        } catch (_: Exception) {}
                    }
                }

            } catch (e: Exception) {
                println("$TAG: Record thread error: ${e.message}")
            } finally {
                try { targetLine?.stop(); targetLine?.close() } catch (_: Exception) {}
                targetLine = null
            }
        }, "CallRecord")
        recordThread!!.isDaemon = true
        recordThread!!.start()
    }

    // ─────────────────────────────────────────────────────────────
    //  Воспроизведение от ПИРА → Opus → динамики
    // ─────────────────────────────────────────────────────────────

    // Play thread (CallPlay)
    private fun startPlayThread() {
        playThread = Thread({
            try {
                val format = audioFormat()
                val frameBytes = FRAME_SIZE_SAMPLES * 2

                val line = PlatformAudio.current.openSpeaker(format, maxOf(frameBytes * 8, 8192))
                if (line == null) { println("$TAG: Speakers not supported at 48kHz"); return@Thread }

                line.start()
                sourceLine = line

                // Silence frame written while pre-buffering
                val silence = ShortArray(FRAME_SIZE_SAMPLES)

                // Reusable buffer (single allocation, reused every loop)
                val outBytes = ByteArray(frameBytes)

                var expectedSeq: Short = 0
                var isBuffering = true
                var consecutiveMisses = 0

                while (isRunning.get()) {
                    // This is published every pass so the network thread can reject packets older
                    // than the frame about to play.
                    currentPlaySeq = expectedSeq

                    // === JITTER BUFFER PROTECTION (Remove stale packets) ===
                    // 1. Remove old packets (Seq < ExpectedSeq)
                    jitterBuffer.keys.removeAll { seqDiff(it, expectedSeq) < 0 }
                    val bufSize = jitterBuffer.size

                    // 2. Overflow emergency (> 50 packets buffered) -> Fast Skip
                    if (bufSize > 50) {
                         val sorted = jitterBuffer.keys.sortedWith { a, b -> seqDiff(a, b) }
                         // Jump to last packet minus buffer margin
                         expectedSeq = sorted[sorted.size - 6]
                         continue
                    }

                    if (isBuffering) {
                         // Wait for pre-buffer to fill. Play SILENCE to keep output clock alive.
                         if (bufSize < PREBUFFER_PACKETS) {
                             writePcm(outBytes, line, silence)
                             continue
                         }
                         // Buffer filled: start playback from the oldest buffered packet
                         // (wrap-aware comparison), or maxSeqSeen if the buffer emptied meanwhile.
                         expectedSeq = jitterBuffer.keys.minWithOrNull { a, b -> seqDiff(a, b) } ?: maxSeqSeen
                         isBuffering = false
                         consecutiveMisses = 0
                         starvationPLC = 0
                    }

                    val encData = jitterBuffer.remove(expectedSeq)

                    if (encData != null) {
                        // Have exact packet → decode
                        val decSamples = opusCodec.decode(encData, FRAME_SIZE_SAMPLES, false)
                        if (decSamples != null) writePcm(outBytes, line, decSamples)
                        expectedSeq = (expectedSeq + 1).toShort()
                        consecutiveMisses = 0
                    } else {
                        // Packet missing — try FEC from NEXT packet if available
                        val nextSeq = (expectedSeq + 1).toShort()
                        val nextPkt = jitterBuffer[nextSeq]

                        if (nextPkt != null) {
                            // FEC: next packet has compressed data of THIS frame
                            val fecSamples = opusCodec.decode(nextPkt, FRAME_SIZE_SAMPLES, true)
                            if (fecSamples != null) writePcm(outBytes, line, fecSamples)
                            expectedSeq = (expectedSeq + 1).toShort()
                            consecutiveMisses = 0
                        } else {
                            // No FEC source — find nearest future packet for gap detection
                            val nearestSeq = jitterBuffer.keys
                                .toList()
                                .filter { seqDiff(it, expectedSeq) > 0 }
                                .minWithOrNull { a, b -> seqDiff(a, b) }

                            if (nearestSeq != null) {
                                val gap = seqDiff(nearestSeq, expectedSeq)
                                // Each pass fills one frame and then measures the gap again. With
                                // expected 100 and nearest 104, frames 100 to 102 get PLC and 103
                                // is rebuilt by FEC from 104. A gap above MAX_PLC_FRAMES (5) jumps
                                // straight to the nearest packet.
                                if (gap <= MAX_PLC_FRAMES) {
                                    // Small gap → PLC to fill
                                    val plcSamples = opusCodec.decode(null, FRAME_SIZE_SAMPLES, false)
                                    if (plcSamples != null) writePcm(outBytes, line, plcSamples)
                                    expectedSeq = (expectedSeq + 1).toShort()
                                    consecutiveMisses = 0
                                } else {
                                    // Large gap → FAST SKIP
                                    expectedSeq = nearestSeq
                                    consecutiveMisses = 0
                                }
                            } else {
                                // Starvation path — no packets at all
                                consecutiveMisses++
                                if (consecutiveMisses <= MAX_CONSECUTIVE_MISSES) {
                                    // Short gap: wait for packets to arrive. Enforce realtime!
                                    safeSleep(20) 
                                } else {
                                    // Long silence → reset and wait for pre-buffer
                                    isBuffering = true
                                }
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                println("$TAG: Play thread error: ${e.message}")
            } finally {
                try { sourceLine?.stop(); sourceLine?.flush(); sourceLine?.close() } catch (_: Exception) {}
                sourceLine = null
            }
        }, "CallPlay")
        playThread!!.isDaemon = true
        playThread!!.start()
    }

    /** ShortArray PCM → ByteArray → SourceDataLine. Переиспользует buf чтобы не аллоцировать. */
    private fun writePcm(outBytes: ByteArray, line: SourceDataLine, pcm: ShortArray) {
        // Little-endian matches the format's bigEndian=false. 960 samples fill the 1920-byte
        // buffer exactly.
        val bb = ByteBuffer.wrap(outBytes).order(ByteOrder.LITTLE_ENDIAN)
        for (s in pcm) bb.putShort(s)
        var off = 0
        // Checking isRunning lets stop() end a partial write. A non-positive return also ends it.
        while (off < outBytes.size && isRunning.get()) {
            val written = line.write(outBytes, off, outBytes.size - off)
            if (written <= 0) break
            off += written
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  Приём UDP → буфер
    // ─────────────────────────────────────────────────────────────

    // Network receive thread (CallNetRx)
    private fun startNetworkReceiveThread() {
        netReceiveThread = Thread({
            try {
                // Reusable buffer
                val buffer = ByteArray(4096)
                val dp = DatagramPacket(buffer, buffer.size)

                while (isRunning.get()) {
                    val sock = socket
                    if (sock != null && sock.isClosed) {
                        safeSleep(20)
                        continue
                    }
                    try {
                        // receive() shrinks the packet length to the last datagram's size. Without
                        // resetting the data, a later and larger datagram would be cut short.
                        dp.data = buffer // Reset length
                        socket?.receive(dp)
                        
                        val data = dp.data
                        val len = dp.length

                        // 1. Candidate Handling (Control)
                        if (len >= 1 && data[0] == OP_UDP_CANDIDATES) {
                            // CANDIDATES = [OP(1)][CallID(8)][Count(1)][List...]
                            // Candidates are relayed by the server for this call only.
                            val candSender = dp.socketAddress as InetSocketAddress
                            // Only the server's IP is compared, not its port.
                            if (candSender.address.hostAddress != fixedServerAddr.address.hostAddress) continue
                            // Layout read here: byte 0 is the opcode, bytes 1 to 8 the callId
                            // (big-endian), and byte 9 the count. Each entry then has a type byte,
                            // 16 address bytes for type 6 and 4 otherwise, and a big-endian 2-byte
                            // port. A truncated entry ends the list, and entries already parsed
                            // are kept.
                            if (len < 10 || ByteBuffer.wrap(data).getLong(1) != callId) continue
                            val count = data[9].toInt() and 0xFF
                            var offset = 10

                            val rcvCandidates = ArrayList<InetSocketAddress>()

                            for (i in 0 until count) {
                                if (offset + 1 > len) break
                                val type = data[offset++].toInt() and 0xFF
                                val size = if (type == 6) 16 else 4
                                if (offset + size + 2 > len) break

                                val ipBytes = ByteArray(size)
                                System.arraycopy(data, offset, ipBytes, 0, size)
                                offset += size

                                val port = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
                                offset += 2

                                rcvCandidates.add(InetSocketAddress(InetAddress.getByAddress(ipBytes), port))
                            }

                            if (rcvCandidates.isNotEmpty()) {
                                onPeerCandidatesReceived(rcvCandidates)
                            }
                            continue // Skip standard audio processing
                        }

                        // 2. Media Handling
                        if (len < CallMediaPacket.HEADER_SIZE) continue
                        val parsed = CallMediaPacket.parse(data, len) ?: continue
                        if (parsed.ssrc == localSSRC) continue // свои же пакеты (эхо) пропускаем
                        val senderAddr = dp.socketAddress as InetSocketAddress

                        // P2P Capture & Handshake
                        // Server packets are recognised by IP so we never lock onto the server as P2P target.
                        // Direct packets are only taken from addresses the peer announced as candidates.
                        if (senderAddr.address.hostAddress != fixedServerAddr.address.hostAddress &&
                            peerCandidates.contains(senderAddr)
                        ) {

                            // Update lastP2PPacketTime for EVERY valid P2P packet from peer
                            lastP2PPacketTime = System.currentTimeMillis()
                            
                            // Take the sender as target if there is none yet, or if it is a
                            // site-local address replacing a non-site-local one.
                            if (currentTarget == null || 
                               (senderAddr.address.isSiteLocalAddress && currentTarget?.address?.isSiteLocalAddress != true)
                            ) {
                                currentTarget = senderAddr

                                if (!isP2P) {
                                    isP2P = true // Switch to P2P Mode
                                    // This callback runs on the CallNetRx thread, while the false
                                    // notification comes from the watchdog coroutine.
                                    onP2PStatusChanged(true)
                                }
                            }
                        }

                        // Any packet proves connection is alive
                        lastMediaTime = System.currentTimeMillis()
                        isMediaStarted = true

                        // P2P Health Check
                        val peerConfirmsP2P = parsed.isP2P
                        if (peerConfirmsP2P) lastP2PConfirmation = System.currentTimeMillis()

                        // A change to confirmed opens the 3000ms window in which relay copies
                        // continue alongside direct ones. A change to unconfirmed restarts the
                        // probe window, so direct sends toward the candidates resume.
                        if (remoteConfirmsP2P != peerConfirmsP2P) {
                            remoteConfirmsP2P = peerConfirmsP2P
                            if (peerConfirmsP2P) p2pSessionStartTime = System.currentTimeMillis()
                            else p2pProbeStartTime = System.currentTimeMillis()
                        }

                        when (parsed.mediaType) {
                            CallMediaPacket.MEDIA_AUDIO -> {
                                // Принимаем только пакеты не дальше 50 фреймов от maxSeqSeen
                                // и не старее текущей позиции воспроизведения.
                                val seq = parsed.seq
                                // The first test only limits how far behind maxSeqSeen a packet
                                // may lag, and a packet ahead of it always passes. With
                                // maxSeqSeen=100, seq 50 passes (diff 50) and seq 49 is dropped
                                // (diff 51). The second test drops anything the play thread has
                                // already moved past.
                                if (seqDiff(maxSeqSeen, seq) <= 50 && seqDiff(currentPlaySeq, seq) <= 0) {
                                    // Duplicate check (Should be cheap)
                                    if (parsed.payload.isNotEmpty()) jitterBuffer.putIfAbsent(seq, parsed.payload)
                                    if (seqDiff(seq, maxSeqSeen) > 0) maxSeqSeen = seq
                                }
                            }
                            CallMediaPacket.MEDIA_VIDEO_KEY,
                            CallMediaPacket.MEDIA_VIDEO_DELTA -> handleIncomingVideo(parsed)
                        }
                    } catch (_: SocketTimeoutException) {
                        // Normal timeout, continue
                    } catch (e: Exception) {
                        if (isRunning.get()) {
                             safeSleep(100)
                        } else break
                    }
                }
            } catch (e: Exception) {
                println("$TAG: Receive error: ${e.message}")
            }
        }, "CallNetRx")
        netReceiveThread!!.isDaemon = true
        netReceiveThread!!.start()
    }

    /**
     * Время последнего полученного видео-фрагмента — сторож ([startRemoteVideoWatch])
     * считает видео оборвавшимся после 1.5с без фрагментов.
     */
    private var lastRemoteVideoTime = 0L
    private var remoteVideoWatchJob: Job? = null
    /**
     * Качество, в котором собеседник сейчас стримит (байт [VideoQuality.fromWireQualityByte]
     * в начале ключевого кадра). Изменилось → декодер переконфигурируется на новый размер.
     */
    @Volatile private var lastRemoteVideoQuality: VideoQuality? = null

    /**
     * Routes an incoming media packet's fragment into the engine's video
     * reassembly map. Once all fragments for a seq are present, the full
     * encoded frame is fed to the [VideoDecoder].
     */
    private fun handleIncomingVideo(parsed: CallMediaPacket.Parsed) {
        val frag = CallMediaPacket.parseVideoFrag(parsed.payload) ?: return
        lastRemoteVideoTime = System.currentTimeMillis()
        val isKey = (parsed.mediaType == CallMediaPacket.MEDIA_VIDEO_KEY)
        // The first fragment seen fixes fragCount for its seq. A fragment whose index falls
        // outside that count is ignored.
        val assembly = videoReassembly.getOrPut(parsed.seq) {
            VideoFrameAssembly(frag.fragCount, arrayOfNulls(frag.fragCount), isKey)
        }
        if (frag.fragIndex < assembly.parts.size) {
            assembly.parts[frag.fragIndex] = frag.chunk
        }
        val full = assembly.tryComplete() ?: return
        videoReassembly.remove(parsed.seq)
        // Обычные кадры отбрасываются, пока ждём ключевой.
        val isKeyFrame = assembly.isKey || isKey
        if (!isKeyFrame) {
            if (!waitingForKeyFrame) videoDecoder.feed(full, false)
            return
        }
        // Первый байт I-кадра — качество отправителя (VideoQuality.wireQualityByte)
        val realQuality = if (full.isNotEmpty()) VideoQuality.fromWireQualityByte(full[0]) else null
        // If the first byte is not a known quality, the frame is fed whole and
        // lastRemoteVideoQuality stays as it was.
        val nal = if (realQuality != null && full.size > 1) full.copyOfRange(1, full.size) else full
        if (nal.isEmpty()) return
        if (realQuality != null && realQuality != lastRemoteVideoQuality) {
            lastRemoteVideoQuality = realQuality
            waitingForKeyFrame = true
            // Собеседник сменил качество — перенастраиваем декодер на новый размер.
            videoDecoder.reconfigure(realQuality.width, realQuality.height)
        } else if (waitingForKeyFrame) {
            // первый ключевой кадр после ожидания — сбрасываем старое состояние декодера
            videoDecoder.flush()
        }
        waitingForKeyFrame = false
        videoDecoder.feed(nal, true)
    }

    /**
     * Решает, что собеседник начал/перестал вещать (1.5с без фрагментов), и чистит
     * зависшие сборки кадров. Отменяется вместе с engineScope в [stop].
     */
    private fun startRemoteVideoWatch() {
        remoteVideoWatchJob?.cancel()
        remoteVideoWatchJob = engineScope.launch {
            while (isRunning.get()) {
                // Callbacks from here run on an IO-dispatcher thread, not the caller's thread.
                val active = lastRemoteVideoTime > 0 &&
                        System.currentTimeMillis() - lastRemoteVideoTime < 1500
                if (active != remoteVideoActive) {
                    remoteVideoActive = active
                    onRemoteVideoChanged?.invoke(active)
                }
                // вычистить зависшую сборку, если хвосты фрагментов навсегда потерялись
                val now = System.currentTimeMillis()
                // With a 200ms poll, an incomplete assembly holds its seq for at most about
                // 2200ms.
                videoReassembly.entries.removeIf { now - it.value.createdAt > 2000 }
                delay(200)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  Логика P2P Пробивки (startCandidateGathering, onPeerCandidatesReceived)
    // ─────────────────────────────────────────────────────────────

    private fun startCandidateGathering() {
        if (gatheringJob?.isActive == true) return

        gatheringJob = engineScope.launch {
            try {
                // Сбор своих IP (no loopback, IPv4 only)
                val candidates = ArrayList<InetSocketAddress>()
                // Candidates advertise the media socket's own port, so direct packets from the
                // peer land on the same socket that receives relay traffic.
                val port = socket?.localPort ?: 0
                if (port <= 0) return@launch

                val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@launch
                for (intf in Collections.list(interfaces)) {
                    if (intf.isLoopback || !intf.isUp) continue
                    for (addr in Collections.list(intf.inetAddresses)) {
                        if (addr is Inet4Address) {
                            candidates.add(InetSocketAddress(addr, port))
                        }
                    }
                }

                if (candidates.isNotEmpty()) {
                    // Pack: 1 + 8 + 1 + N * (1 + 4 + 2)
                    val bufferSize = 10 + candidates.size * 7
                    val buf = ByteBuffer.allocate(bufferSize)
                    buf.put(OP_UDP_CANDIDATES).putLong(callId).put(candidates.size.toByte())
                    for (c in candidates) {
                        buf.put(4.toByte()).put(c.address.address).putShort(c.port.toShort())
                    }

                    val packet = DatagramPacket(buf.array(), buf.array().size, fixedServerAddr)
                    // Burst 6 times — DatagramPacket создаём один раз
                    for (i in 0 until 6) {
                        socket?.send(packet)
                        delay(100)
                    }
                }
            } catch (e: Exception) {
                 println("$TAG: Candidate gathering failed: ${e.message}")
            }
        }
    }

    fun onPeerCandidatesReceived(candidates: List<InetSocketAddress>) {
        // de-duplicate spam: if we processed less than 2 seconds ago, ignore
        // The peer sends its candidates in a burst
        val now = System.currentTimeMillis()
        // A burst of six packets 100ms apart arrives within about 600ms, so only its first packet
        // is processed.
        if (now - lastCandidatesProcessTime < 2000) return
        lastCandidatesProcessTime = now
        
        p2pProbeStartTime = System.currentTimeMillis()

        val changed = peerCandidates.size != candidates.size || peerCandidates.toSet() != candidates.toSet()
        if (changed) {
            // Reset retry count when we get fresh candidates!
            p2pRetryCount = 0
        }
        
        // An unchanged list is still re-applied while the peer does not confirm P2P. This clears
        // currentTarget, so sends go back to rotating over all candidates.
        if (changed || !remoteConfirmsP2P) {
            peerCandidates.clear()
            peerCandidates.addAll(candidates)
            currentTarget = null 
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  P2P Watchdog & KeepAlive (startP2PWatchdog)
    // ─────────────────────────────────────────────────────────────

    private fun startP2PWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = engineScope.launch {
            var lastKa = 0L
            while (isRunning.get()) {
                try {
                    val now = System.currentTimeMillis()

                    // 1. KeepAlive на сервер раз в 3с
                    if (now - lastKa > 3000) {
                        lastKa = now
                        sendKeepAlivePacket(1)
                    }

                    // 2. P2P Watchdog Check
                    if (isP2P) {
                         // Нет прямых пакетов дольше P2P_TIMEOUT — возвращаемся на сервер
                         if (now - lastP2PPacketTime > P2P_TIMEOUT) {
                             // The watchdog polls every 50ms, so fallback fires within about
                             // 2550ms of the last direct packet.
                             fallbackToServer("P2P Timeout")
                         }
                    } else {
                         // Try start P2P
                         // 1. Timer expired?
                         if (now - p2pLastTry > P2P_RETRY_INTERVAL) {
                             // 2. Limit reached?
                             if (p2pRetryCount < MAX_P2P_RETRY) {
                                 p2pLastTry = now
                                 startCandidateGathering()
                                 
                                 p2pRetryCount++
                                 // Do NOT reset counter here. 
                                 // Wait for receiving candidate to reset it.
                                 // Otherwise a silent peer would cause endless retries.
                             }
                         }
                    }

                    // 3. Global Timeout
                    if (isMediaStarted && now - lastMediaTime > CALL_TIMEOUT_MS) {
                        // This fires after CALL_TIMEOUT_MS (8000ms) without any parsed packet on
                        // either route; keep-alives sent from here do not count.
                        onTimeout()
                        // The flag is cleared first so the timeout fires once. stop() then cancels
                        // engineScope, which ends this coroutine too.
                        isMediaStarted = false
                        stop()
                    }
                } catch (e: Exception) {
                    break
                }

                delay(50)
            }
        }
    }


    /**
     * Шлёт закэшированный KeepAlive-пакет на сервер [burst] раз с паузой 10мс.
     */
    private suspend fun sendKeepAlivePacket(burst: Int) {
        try {
            for (i in 0 until burst) {
                socket?.send(keepAlivePacket)
                delay(10)
            }
        } catch (_: Exception) {}
    }

    private fun fallbackToServer(reason: String) {
        println("$TAG: P2P Fallback to server: $reason")
        isP2P = false
        remoteConfirmsP2P = false
        currentTarget = null // Critical: Reset target to allow NEW candidates to override immediately
        p2pProbeStartTime = System.currentTimeMillis() // Reset probe timer for the window
        onP2PStatusChanged(false)
    }

    // ─────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────

    companion object {
        @Volatile
        var activeCall: AudioCallEngine? = null

        const val SAMPLE_RATE = 48000
        const val FRAME_DURATION_MS = 20
        const val FRAME_SIZE_SAMPLES = SAMPLE_RATE * FRAME_DURATION_MS / 1000  // 960 сэмплов (моно)
    }

    /** Wrapping-safe разница двух uint16 seq: >0 — a новее b. */
    private fun seqDiff(a: Short, b: Short): Int {
        // Both values are read as unsigned 16-bit and the difference is folded into -32768..32768,
        // so ordering survives wrap-around. For a=1 and b=-1 (65535) the raw difference is 1-65535
        // = -65534; adding 65536 gives 2, so a is two frames newer.
        var diff = (a.toInt() and 0xFFFF) - (b.toInt() and 0xFFFF)
        if (diff > 32768) diff -= 65536
        else if (diff < -32768) diff += 65536
        return diff
    }
    private fun safeSleep(ms: Long) { try { Thread.sleep(ms) } catch (_: Exception) {} }

    /**
     * Сборка одного видео-кадра из фрагментов с одним seq. [parts] заполняется по индексу
     * фрагмента, [tryComplete] склеивает полный кадр, когда пришли все фрагменты
     * (порядок доставки любой).
     */
    private data class VideoFrameAssembly(
        val fragCount: Int,
        val parts: Array<ByteArray?>,
        val isKey: Boolean,
        val createdAt: Long = System.currentTimeMillis()
    ) {
        fun tryComplete(): ByteArray? {
            if (parts.any { it == null }) return null
            var total = 0
            for (p in parts) total += p!!.size
            val out = ByteArray(total)
            var off = 0
            for (p in parts) {
                System.arraycopy(p!!, 0, out, off, p.size)
                off += p.size
            }
            return out
        }
    }
}
