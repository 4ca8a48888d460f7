package com.calsalio.messenger

import data.AppDatabase
import fury.v3.Fury3
import java.nio.file.Files
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import network.GlobalState
import network.SecureNetLayer
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import utils.Prefs

/** MainViewModel as the program builds it, against the stand-in server (stubs/server) on this machine. */
class MainViewModelTest {
    companion object {
        private lateinit var standIn: stubs.server.StandIn

        @BeforeClass @JvmStatic
        fun serverAndHome() {
            System.setProperty("user.home", Files.createTempDirectory("fury-vm").toString())
            standIn = stubs.server.start(arrayOf(
                "--port", "0", "--file-port", "0", "--media-port", "0",
                "--account", "alice:secret1", "--account", "bob:secret2", "--account", "carol:secret3"
            ))
            System.setProperty("fury.server", "127.0.0.1:${standIn.port}")
            System.setProperty("fury.fileBaseUrl", "http://127.0.0.1:${standIn.filePort}")
            System.setProperty("fury.audioPort", standIn.mediaPort.toString())
            System.setProperty("fury.serverKey", standIn.server.identity.publicHex)
        }

        @AfterClass @JvmStatic
        fun stopServer() = standIn.stop()
    }

    private val models = mutableListOf<MainViewModel>()

    private fun model() = MainViewModel().also { models += it }

    @After
    fun cleanup() {
        models.forEach { it.onCleanup() }
        Prefs.clear()
        AppDatabase.recreate()
        GlobalState.myLogin = ""
        GlobalState.currentOpenChatId.value = ""
    }

    private fun waitFor(what: String, cond: () -> Boolean) = runBlocking {
        try {
            withTimeout(15_000) { while (!cond()) delay(50) }
        } catch (e: Exception) {
            throw AssertionError("timed out waiting for $what")
        }
    }

    private fun loggedIn(login: String, pass: String) = model().apply {
        connectAndLogin(login, pass)
        waitFor("$login online") { isLoggedIn }
    }

    /** A second account talking to the server over the program's own transport. */
    private fun sendAs(login: String, pass: String, to: String, text: String) = runBlocking {
        val net = SecureNetLayer()
        assertTrue(net.connect("127.0.0.1", standIn.port))
        suspend fun send(b: Fury3.Envelope.Builder.() -> Unit) = net.sendEncrypted(Fury3.Envelope.newBuilder().apply(b).build().toByteArray())
        suspend fun await(case: Fury3.Envelope.BodyCase): Fury3.Envelope {
            while (true) {
                val env = Fury3.Envelope.parseFrom(net.readMessage() ?: error("link closed"))
                if (env.bodyCase == case) return env
            }
        }
        send { auth = Fury3.Auth.newBuilder().setLogin(login).setPassword(pass).setAppVersion(GlobalState.AppVer).build() }
        assertEquals(Fury3.AuthCode.AUTH_OK, await(Fury3.Envelope.BodyCase.AUTH_RESULT).authResult.code)
        send {
            sendMessage = Fury3.SendMessage.newBuilder().setTarget(to).setLocalId(1).setGuid(UUID.randomUUID().toString())
                .setMsgType(Fury3.MsgType.MSG_TYPE_TEXT).setBody(text).build()
        }
        await(Fury3.Envelope.BodyCase.SEND_MESSAGE_ACK)
        net.close()
    }

    @Test
    fun wrongPasswordSetsLoginErrorAndTheRightOneLogsIn() {
        val vm = model()
        vm.connectAndLogin("bob", "nope")
        waitFor("login error") { vm.loginError != null }
        assertFalse(vm.isLoggedIn)

        vm.connectAndLogin("bob", "secret2")
        waitFor("bob online") { vm.isLoggedIn }
        assertNull(vm.loginError)
        assertEquals("Online", vm.connectionStatus)
    }

    @Test
    fun anotherAccountAsksForAFreshModelWithTheOldDataWiped() {
        val vm = loggedIn("alice", "secret1")
        vm.createTab("old")
        waitFor("tab stored") { runBlocking { vm.dao.getTabsList().isNotEmpty() } }

        vm.connectAndLogin("carol", "secret3")
        waitFor("replace request") { vm.replaceViewModelRequested }
        assertEquals("carol", Prefs.getString("login"))
        val fresh = model()
        assertTrue(runBlocking { fresh.dao.getTabsList().isEmpty() })
        waitFor("carol online") { fresh.isLoggedIn }
    }

    @Test
    fun sentTextIsStoredAndReachesTheServer() {
        val vm = loggedIn("alice", "secret1")
        vm.sendMessage("bob", "  hello bob ")
        waitFor("server id") { runBlocking { vm.dao.getLastMessage("bob")?.serverId ?: 0L } > 0L }
        val stored = runBlocking { vm.dao.getLastMessage("bob") }!!
        assertEquals("hello bob", stored.text)
        assertEquals("Me", stored.sender)
    }

    @Test
    fun incomingMessageUpdatesPreviewAndUnreadUntilRead() {
        val vm = loggedIn("alice", "secret1")
        sendAs("bob", "secret2", "alice", "ping from bob")
        val bob = runBlocking { withTimeout(15_000) { vm.contacts.first { l -> l.any { it.login == "bob" && it.unreadCount == 1 } } } }
            .first { it.login == "bob" }
        assertTrue("ping from bob" in bob.lastMessage, bob.lastMessage)

        vm.markChatAsRead("bob")
        runBlocking { withTimeout(15_000) { vm.contacts.first { l -> l.any { it.login == "bob" && it.unreadCount == 0 } } } }
    }

    @Test
    fun createdRenamedTabWithAMemberShowsInUiTabs() {
        val vm = loggedIn("alice", "secret1")
        vm.checkAndAddContact("carol")
        waitFor("contact added") { vm.contactAddedSuccess }

        vm.createTab("work")
        val tab = runBlocking { withTimeout(15_000) { vm.uiTabs.first { t -> t.any { it.name == "WORK" } } } }.first { it.name == "WORK" }
        vm.renameTab(tab.id, "job")
        vm.toggleContactInTab("carol", tab.id, true)
        val tabs = runBlocking { withTimeout(15_000) { vm.uiTabs.first { t -> t.any { it.name == "JOB" && it.contacts.any { c -> c.login == "carol" } } } } }
        assertEquals(listOf(-1L, tab.id), tabs.map { it.id })
        assertTrue(tabs[0].contacts.none { it.login == "carol" }, "a contact in a tab leaves the catch-all tab")
    }
}
