package network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertTrue

/**
 * Call media without a server: Opus through OpusCodec, and two AudioCallEngines talking through a
 * tiny UDP relay on loopback. Sound lines come from the ALSA configuration in stubs/asound, which
 * the pom hands to the test JVM.
 */
class CallMediaTest {

    private fun energy(pcm: ShortArray?) = pcm?.sumOf { it.toLong() * it } ?: 0L

    /**
     * 960 samples at 48 kHz make a 20 ms frame. n shifts the phase, so consecutive frames join
     * into one continuous 440 Hz tone.
     */
    private fun toneFrame(n: Int) = ShortArray(960) { i ->
        (8000 * sin(2 * PI * 440 * (n * 960 + i) / 48000.0)).toInt().toShort()
    }

    @Test
    fun opusFramesDecodeAfterAConcealedLoss() {
        val codec = OpusCodec()
        codec.init(48000, 1)
        try {
            val packets = (0 until 6).map { codec.encode(toneFrame(it), 960)!! }
            // The first three packets are decoded before the energy check on the fourth.
            packets.take(3).forEach { codec.decode(it, 960, false) }
            assertTrue(energy(codec.decode(packets[3], 960, false)) > 0, "decoded tone is silent")
            // A lost packet is concealed, and the stream goes on decoding afterwards.
            codec.decode(null, 960, false)
            // packets[4] is never decoded, and decoding resumes with packets[5].
            assertTrue(energy(codec.decode(packets[5], 960, false)) > 0, "decoder silent after a loss")
        } finally {
            codec.release()
        }
    }

    @Test
    fun twoEnginesExchangeAudioAndVideoThroughTheRelay() {
        val relayPort = DatagramSocket().use { it.localPort }
        System.setProperty("fury.audioPort", relayPort.toString())
        // Binds the port the engines read back through fury.audioPort.
        val relay = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), Config.currentServer().AUDIO_PORT))
        // Forwards every datagram of a call to the other party it has seen for the same call id.
        val relayThread = Thread {
            val parties = LinkedHashSet<InetSocketAddress>()
            val buf = ByteArray(4096)
            try {
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    relay.receive(p)
                    val from = p.socketAddress as InetSocketAddress
                    parties.add(from)
                    // Datagrams under 17 bytes register their sender but are not forwarded.
                    if (p.length < 17) continue
                    // With two parties, each datagram goes to the other one.
                    for (to in parties) if (to != from) relay.send(DatagramPacket(p.data, p.length, to))
                }
            } catch (_: SocketException) {}
        }.apply { isDaemon = true; start() }

        var remoteVideoOnB = false
        val a = AudioCallEngine(42L, "127.0.0.1", {}, {})
        // Only b gets the remote-video callback.
        val b = AudioCallEngine(42L, "127.0.0.1", {}, {}, { remoteVideoOnB = it })
        try {
            a.start(); b.start()
            a.isVideoEnabled = true
            val deadline = System.currentTimeMillis() + 5000
            // Resends every 100 ms, for up to 5 s, until both engines have seen audio and b has
            // seen video.
            while (System.currentTimeMillis() < deadline &&
                (a.maxSeqSeen.toInt() == 0 || b.maxSeqSeen.toInt() == 0 || !remoteVideoOnB)
            ) {
                // A key frame of three fragments.
                a.sendEncodedVideoFrame(ByteArray(3000) { (it % 251).toByte() }, true)
                Thread.sleep(100)
            }
            assertTrue(a.maxSeqSeen.toInt() != 0 && b.maxSeqSeen.toInt() != 0, "audio did not pass both ways")
            assertTrue(remoteVideoOnB, "video frame did not reach the other engine")
        } finally {
            a.stop(); b.stop()
            // Closing the socket makes receive throw SocketException, which ends the relay thread.
            relay.close()
            relayThread.join(1000)
        }
    }
}
