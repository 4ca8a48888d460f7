// Stand-in for the messenger server: the program's real server can't be had here.
// This file is its call signalling and the UDP media relay: each
// media packet and each P2P candidate datagram goes on to the other party of the same call id.
package stubs.server

import fury.v3.Fury3
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class Call(val id: Long, val caller: String, val callee: String, val callerSession: Session) {
    @Volatile var calleeSession: Session? = null
    val created = System.currentTimeMillis()
    /** Media addresses seen for this call, with when each was last heard. */
    val endpoints = LinkedHashMap<SocketAddress, Long>()
}

class Calls(private val server: Server) {
    // Small ids: a call id's top byte is never 0x0A, the first byte of a candidate datagram.
    private var nextId = 0L
    val byId = ConcurrentHashMap<Long, Call>()

    private fun ended() = server.env { callEnded = Fury3.CallEnded.getDefaultInstance() }

    fun request(s: Session, me: String, r: Fury3.CallRequest) {
        val target = Server.norm(r.target)
        val reachable = target != me && server.connected(target) &&
            me !in (server.accounts[target]?.ignored() ?: emptySet())
        if (!reachable) {
            s.send(server.env { callStatus = Fury3.CallStatus.newBuilder().setPhase(Fury3.CallPhase.CALL_OFFLINE).build() })
            return
        }
        val call = Call(++nextId, me, target, s).also { byId[it.id] = it }
        s.send(server.env { callStatus = Fury3.CallStatus.newBuilder().setPhase(Fury3.CallPhase.CALL_RINGING).setCallId(call.id).build() })
        // An empty media host sends the callee to the server it is connected to.
        server.toUser(target, server.env {
            callIncoming = Fury3.CallIncoming.newBuilder().setCallId(call.id).setCaller(me).setMediaHost("").build()
        })
    }

    fun accept(s: Session, me: String, a: Fury3.CallAccept) {
        val call = byId[a.callId] ?: return
        if (call.callee != me || call.calleeSession != null) return
        call.calleeSession = s
        call.callerSession.send(server.env { callStarted = Fury3.CallStarted.newBuilder().setCallId(call.id).setTarget(call.callee).build() })
        s.send(server.env { callStarted = Fury3.CallStarted.newBuilder().setCallId(call.id).setTarget(call.caller).build() })
        server.toUser(me, ended(), except = s)
    }

    fun end(s: Session, me: String, e: Fury3.CallEnd) {
        val target = Server.norm(e.target)
        val call = byId[e.callId]?.takeIf { it.caller == me || it.callee == me }
            ?: byId.values.firstOrNull { it.callerSession === s && it.callee == target }
            ?: return
        hangUp(call, s)
    }

    /** Ends [call] because the party on [by] left; the other side hears call_ended. */
    private fun hangUp(call: Call, by: Session?) {
        if (byId.remove(call.id) == null) return
        val callee = call.calleeSession
        if (by !== call.callerSession) call.callerSession.send(ended())
        if (callee == null) server.toUser(call.callee, ended(), except = by)
        else if (by !== callee) callee.send(ended())
    }

    fun sessionGone(s: Session) {
        byId.values.filter { it.callerSession === s || it.calleeSession === s }.forEach { hangUp(it, s) }
    }

    /** A call nobody answers ends after a minute (the callee's client gives up after 45 s). */
    fun tick(now: Long) {
        byId.values.filter { it.calleeSession == null && now - it.created > 60_000L }.forEach { hangUp(it, null) }
    }

    /** The UDP relay: learns each party's address from its datagrams and forwards to the other. */
    fun startRelay(host: String, port: Int): DatagramSocket {
        val socket = DatagramSocket(InetSocketAddress(host, port))
        Thread({
            val buf = ByteArray(4096)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: Exception) { break }
                val n = p.length
                val candidates = n >= 10 && buf[0].toInt() == 0x0A
                if (n < 8) continue
                val call = byId[ByteBuffer.wrap(buf, if (candidates) 1 else 0, 8).long] ?: continue
                if (call.calleeSession == null) continue
                val other = synchronized(call.endpoints) {
                    val now = System.currentTimeMillis()
                    if (!call.endpoints.containsKey(p.socketAddress) && call.endpoints.size >= 2) {
                        call.endpoints.remove(call.endpoints.minByOrNull { it.value }!!.key)
                    }
                    call.endpoints[p.socketAddress] = now
                    call.endpoints.keys.firstOrNull { it != p.socketAddress }
                }
                // Keep-alives (8 bytes) only teach the address; the client drops anything under 17 bytes.
                if (other != null && (candidates || n >= 17)) socket.send(DatagramPacket(buf, n, other))
            }
        }, "media-relay").apply { isDaemon = true }.start()
        return socket
    }
}
