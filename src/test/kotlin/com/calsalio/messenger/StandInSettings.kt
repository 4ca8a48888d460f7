package com.calsalio.messenger

/** Starts the stand-in server (stubs/server) in this JVM with the given "login:password" accounts and points the client's settings at it. */
fun startStandIn(vararg accounts: String): stubs.server.StandIn =
    stubs.server.start(arrayOf("--port", "0", "--file-port", "0", "--media-port", "0") + accounts.flatMap { listOf("--account", it) }).also {
        // Port 0 lets the server pick free ports. The settings are written from the ports it
        // actually bound, so they must follow the start.
        System.setProperty("fury.server", "127.0.0.1:${it.port}")
        System.setProperty("fury.fileBaseUrl", "http://127.0.0.1:${it.filePort}")
        System.setProperty("fury.audioPort", "${it.mediaPort}")
        System.setProperty("fury.serverKey", it.server.identity.publicHex)
    }
