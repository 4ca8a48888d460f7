// Stand-in for the messenger server: the program's real server can't be had here.
// Its start: options, the identity key, the control channel (TCP), the file service (HTTP) and the
// media relay (UDP). State lives in memory; uploaded files in a folder (a fresh temporary one by default).
package stubs.server

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

private const val USAGE = """Options:
  --host H            listen address (default 127.0.0.1)
  --port N            control channel, TCP (default 2124)
  --file-port N       file service, HTTP (default 8088)
  --media-port N      media relay, UDP (default 3478)
  --account L:P       create account L with password P (repeatable)
  --min-version X     lowest client version accepted (GlobalState.AppVer; default 0)
  --key FILE          identity key pair, PEM (default stubs/server/identity.pem)
  --files-dir DIR     where uploaded files are kept (default a new temporary folder)"""

/** A running stand-in; ports given as 0 are chosen by the system and read back here. */
class StandIn(val server: Server, val port: Int, val filePort: Int, val mediaPort: Int, val filesDir: File, private val stops: List<() -> Unit>) {
    fun stop() = stops.forEach { it() }
}

fun main(args: Array<String>) {
    println("Stand-in messenger server (stubs/server), state in memory")
    val s = start(args)
    println("identity public key (fury.serverKey): ${s.server.identity.publicHex}")
    println("control tcp port ${s.port}, files http port ${s.filePort} (in ${s.filesDir}), media relay udp port ${s.mediaPort}")
    Thread.currentThread().join()
}

/** Starts the stand-in with the command-line options; the control channel is served on its own threads. */
fun start(args: Array<String>): StandIn {
    var host = "127.0.0.1"
    var port = 2124
    var filePort = 8088
    var mediaPort = 3478
    var minVersion = "0"
    var keyFile = "stubs/server/identity.pem"
    var filesDir: String? = null
    val accounts = mutableListOf<String>()
    var i = 0
    while (i < args.size) {
        val v = args.getOrNull(i + 1)
        if (v == null || !args[i].startsWith("--")) { println(USAGE); exitProcess(2) }
        when (args[i]) {
            "--host" -> host = v
            "--port" -> port = v.toInt()
            "--file-port" -> filePort = v.toInt()
            "--media-port" -> mediaPort = v.toInt()
            "--account" -> accounts += v
            "--min-version" -> minVersion = v
            "--key" -> keyFile = v
            "--files-dir" -> filesDir = v
            else -> { println(USAGE); exitProcess(2) }
        }
        i += 2
    }

    val server = Server(Identity(File(keyFile)), minVersion)
    for (a in accounts) {
        val login = a.substringBefore(':')
        require(':' in a && login.length >= 3 && Server.norm(login).matches(Server.LOGIN_RE)) { "--account wants login:password, got $a" }
        server.addAccount(login, a.substringAfter(':'))
    }
    val dir = filesDir?.let { File(it) } ?: Files.createTempDirectory("fury-files").toFile()
    val fileService = FileService(host, filePort, dir, server.files).also { it.start() }
    val relay = server.calls.startRelay(host, mediaPort)
    Executors.newSingleThreadScheduledExecutor { Thread(it, "ticker").apply { isDaemon = true } }
        .scheduleAtFixedRate({ server.tick() }, Server.PING_SEC.toLong(), Server.PING_SEC.toLong(), TimeUnit.SECONDS)

    val listener = ServerSocket(port, 50, InetAddress.getByName(host))
    Thread({
        while (!listener.isClosed) {
            val socket = try { listener.accept() } catch (_: Exception) { break }
            Thread({ Connection(socket, server).serve() }, "conn-${socket.port}").apply { isDaemon = true }.start()
        }
    }, "accept").apply { isDaemon = true }.start()
    val ports = "-Dfury.server=$host:${listener.localPort} -Dfury.fileBaseUrl=http://$host:${fileService.port} -Dfury.audioPort=${relay.localPort}"
    println("client settings: $ports -Dfury.serverKey=${server.identity.publicHex}")
    return StandIn(server, listener.localPort, fileService.port, relay.localPort, dir, listOf(listener::close, fileService::stop, relay::close))
}
