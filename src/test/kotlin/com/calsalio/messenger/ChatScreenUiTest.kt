/*
 * Drives ChatScreen in a Compose test rule against a server started in this JVM by startStandIn.
 * The screen is bound to one shared MainViewModel logged in as tester. Other accounts are Peer
 * objects that speak the program's own encrypted protocol. Each Peer has a reader thread that
 * sorts incoming envelopes into channels: messages, acks, read marks and typing notices. The tests
 * send from a peer and wait for the screen, or act on the screen and wait on the peer's channels
 * through next, which advances the test clock while it polls. A @Before step renders the chat with
 * alice afresh for every test.
 */
package com.calsalio.messenger

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import com.calsalio.messenger.screens.ChatScreen
import fury.v3.Fury3
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import network.GlobalState
import network.SecureNetLayer
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * ChatScreen with the program's view model, logged in as "tester" on the stand-in server
 * (stubs/server) started in this JVM; the other side of each chat is an account driven over the
 * project's own SecureNetLayer with Fury3 envelopes.
 */
@OptIn(ExperimentalTestApi::class)
class ChatScreenUiTest {
    /** Another account on the server: sends messages and collects what reaches it. */
    class Peer(private val login: String, port: Int) {
        /**
         * Each peer has its own connection to the server.
         */
        private val net = SecureNetLayer()
        /**
         * Unlimited channels, so the reader thread's sends never suspend.
         */
        val inbox = Channel<Fury3.Message>(Channel.UNLIMITED)
        /**
         * Read only by message, which takes the next ack in arrival order and does not match it to
         * a request, so calls to message must not overlap.
         */
        private val acks = Channel<Long>(Channel.UNLIMITED)
        /** Server ids of the read marks and logins of the typing notices that reached this account. */
        val reads = Channel<Long>(Channel.UNLIMITED)
        val typists = Channel<String>(Channel.UNLIMITED)
        /**
         * One counter gives both the request ids and the local message ids, so message raises it
         * twice: once for localId and once for reqId.
         */
        private var localIds = 0L

        /**
         * Connects and sends Auth before the reader thread starts. A failed connect makes check
         * throw, and the constructor does not wait for the auth result.
         */
        init {
            runBlocking {
                check(net.connect("127.0.0.1", port))
                send { auth = Fury3.Auth.newBuilder().setLogin(login).setPassword("secret").setAppVersion(GlobalState.AppVer).build() }
            }
            // Reads until readMessage returns null and ignores the other body kinds. As a daemon
            // thread, it does not keep the JVM alive after the tests.
            Thread({
                runBlocking {
                    while (true) {
                        val env = Fury3.Envelope.parseFrom(net.readMessage() ?: break)
                        when (env.bodyCase) {
                            Fury3.Envelope.BodyCase.MESSAGE -> inbox.send(env.message)
                            Fury3.Envelope.BodyCase.SEND_MESSAGE_ACK -> acks.send(env.sendMessageAck.serverId)
                            Fury3.Envelope.BodyCase.MARK_READ -> reads.send(env.markRead.serverId)
                            Fury3.Envelope.BodyCase.TYPING_EVENT -> typists.send(env.typingEvent.login)
                            else -> {}
                        }
                    }
                }
            }, "peer-$login").apply { isDaemon = true }.start()
        }

        private suspend fun send(b: Fury3.Envelope.Builder.() -> Unit) {
            net.sendEncrypted(Fury3.Envelope.newBuilder().setReqId(++localIds).apply(b).build().toByteArray())
        }

        /** Sends to [target] and returns the server id it got. */
        fun message(target: String, type: Fury3.MsgType, fill: Fury3.SendMessage.Builder.() -> Unit): Long = runBlocking {
            send {
                sendMessage = Fury3.SendMessage.newBuilder().setTarget(target).setLocalId(++localIds)
                    .setGuid(UUID.randomUUID().toString()).setMsgType(type).apply(fill).build()
            }
            // Waits up to 10 s for the server id in the next ack.
            withTimeout(10_000) { acks.receive() }
        }

        /**
         * Sends a typing notice with action "text" to target.
         */
        fun typing(target: String) = runBlocking { send { typing = Fury3.Typing.newBuilder().setTarget(target).setAction("text").build() } }

        fun text(target: String, body: String) = message(target, Fury3.MsgType.MSG_TYPE_TEXT) { setBody(body) }
        fun markRead(chat: String, id: Long) = runBlocking { send { markRead = Fury3.MarkRead.newBuilder().setServerId(id).setChatId(chat).build() } }
    }

    companion object {
        private lateinit var standIn: stubs.server.StandIn
        private lateinit var alice: Peer
        private lateinit var bob: Peer
        private lateinit var viewModel: MainViewModel

        @BeforeClass @JvmStatic
        fun startServer() {
            // Points user.home at a new temporary directory before the view model is created.
            System.setProperty("user.home", Files.createTempDirectory("fury-chat").toString())
            standIn = startStandIn("tester:secret", "alice:secret", "bob:secret")
            alice = Peer("alice", standIn.port)
            bob = Peer("bob", standIn.port)
            // One view model for the whole class, as the program keeps one while it runs.
            viewModel = MainViewModel()
            viewModel.connectAndLogin("tester", "secret")
            // Polls every 100 ms, for up to 15 s, until tester is logged in and the status reads
            // "Online".
            val deadline = System.currentTimeMillis() + 15_000
            while (!(viewModel.isLoggedIn && viewModel.connectionStatus == "Online")) {
                check(System.currentTimeMillis() < deadline) { "tester did not log in" }
                Thread.sleep(100)
            }
        }

        @AfterClass @JvmStatic
        fun stop() {
            // Cleans up the shared view model before the server stops.
            viewModel.onCleanup()
            standIn.stop()
        }
    }

    @get:Rule val rule = createComposeRule()
    /**
     * Gives tests the shared view model from the companion.
     */
    private val viewModel get() = Companion.viewModel

    /** Each test opens alice's chat with nothing unread, so it opens at the newest message. */
    @Before fun openChatWithAlice() {
        // Runs before setContent, so the first composition already sees no unread messages.
        runBlocking { viewModel.dao.markAllMessagesSeen("alice") }
        rule.setContent { MaterialTheme(colorScheme = cyberColorScheme) { ChatScreen(viewModel, "alice", onBack = {}) } }
    }

    /** The next item from a peer's [channel] that matches; waits through the test clock, so the screen's effects run. */
    private fun <T : Any> next(channel: Channel<T>, match: (T) -> Boolean): T {
        // Items that do not match are taken off the channel and lost, so a later next cannot find
        // them. For example, waiting for body "b" while "a" and then "b" are queued discards "a".
        var found: T? = null
        rule.waitUntil(15_000) {
            while (found == null) {
                val v = channel.tryReceive().getOrNull() ?: break
                if (match(v)) found = v
            }
            found != null
        }
        return found!!
    }

    /**
     * Both helpers match by substring and wait up to 15 s.
     */
    private fun show(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 15_000)
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun typeAndSend(text: String) {
        // Types into the only editable field; Enter then sends, as the Shift+Enter test shows.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    }

    /** Opens the action sheet of the only message showing [text] (its bubble's "Действия" button). */
    private fun actionsOf(text: String) {
        show(text)
        // Finds the message by substring in the view model's list, newest first, so the index
        // matches the bubble's "Действия" button.
        val index = viewModel.activeChatMessages.value.indexOfFirst { it.text.contains(text) }
        assertTrue(index >= 0)
        // Bubbles are composed from the newest (index 0) up, and so are their buttons.
        rule.onAllNodes(hasContentDescription("Действия"))[index].performClick()
    }

    @Test
    fun tripleClickSelectsTheParagraphAndADragWithTheButtonHeldKeepsIt() {
        alice.text("tester", "один два\nтри четыре")
        show("один два")
        val text = rule.onNode(hasText("один два", substring = true))
        text.performMouseInput {
            moveTo(Offset(20f, height / 4f))
            press(); release(); press(); release(); press()
            moveBy(Offset(30f, 0f))
            release()
        }
        rule.waitForIdle()
        // The selection shows as the one span style with a background. single fails if there are
        // none or several.
        val shown = text.fetchSemanticsNode().config[SemanticsProperties.Text].first()
        val selected = shown.spanStyles.single { it.item.background != Color.Unspecified }
        // "один два" is 4 + 1 + 3 = 8 characters, so the paragraph is 0 to 8 and ends at the
        // newline.
        assertEquals(0 to 8, selected.start to selected.end)
    }

    @Test
    fun sentTextShowsAndReachesTheOtherAccount() {
        // Shift+Enter breaks the line; Enter sends.
        rule.onNode(hasSetTextAction()).performTextInput("привет,")
        rule.onNode(hasSetTextAction()).performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        typeAndSend("alice")
        show("привет,\nalice")
        // Only a message from tester counts, so other items in alice's inbox are skipped.
        assertEquals("привет,\nalice", next(alice.inbox) { it.sender == "tester" }.body)
    }

    @Test
    fun seenMessageIsMarkedRead() {
        val id = alice.text("tester", "прочти меня")
        show("прочти меня")
        // Showing the message must send alice a read mark whose server id is at least that
        // message's id.
        next(alice.reads) { it >= id }

        typeAndSend("прочитай")
        // alice marks tester's own message read. The screen must then show the "Прочитано" mark.
        alice.markRead("tester", next(alice.inbox) { it.body == "прочитай" }.serverId)
        rule.waitUntilAtLeastOneExists(hasContentDescription("Прочитано"), 15_000)
    }

    @Test
    fun typingShowsBothWays() {
        alice.typing("tester")
        show("печатает...")
        rule.onNode(hasSetTextAction()).performTextInput("пишу")
        // Typing into the field must send a typing notice from tester to alice.
        next(alice.typists) { it == "tester" }
    }

    @Test
    fun editAndDeleteShowForBoth() {
        val theirs = alice.text("tester", "как дела?")
        show("как дела?")
        // The edit names the message by the server id it got in its ack.
        alice.message("tester", Fury3.MsgType.MSG_TYPE_EDIT) { setEdit(Fury3.EditBody.newBuilder().setTargetId(theirs).setNewText("как ты?")) }
        show("как ты?")
        show("изменено")
        alice.message("tester", Fury3.MsgType.MSG_TYPE_DELETE) { setDelete(Fury3.DeleteBody.newBuilder().setTargetId(theirs)) }
        gone("как ты?")

        typeAndSend("черновик")
        val sent = next(alice.inbox) { it.body == "черновик" }
        // Waits until the sent message is the newest one and has its server id, so the action
        // sheet and the later checks point at it.
        rule.waitUntil(15_000) { viewModel.activeChatMessages.value.firstOrNull()?.serverId == sent.serverId }
        actionsOf("черновик")
        rule.onNodeWithText("РЕДАКТИРОВАТЬ").performClick()
        // The edit field opens holding the old text, which is replaced.
        rule.onNode(hasText("черновик") and hasSetTextAction()).performTextReplacement("чистовик")
        rule.onNodeWithText("СОХРАНИТЬ").performClick()
        show("чистовик")
        show("изменено")
        assertEquals("чистовик", next(alice.inbox) { it.contentCase == Fury3.Message.ContentCase.EDIT }.edit.newText)

        actionsOf("чистовик")
        rule.onNodeWithText("УДАЛИТЬ У ВСЕХ").performClick()
        gone("чистовик")
        // Deleting for everyone sends a delete that names the same server id.
        assertEquals(sent.serverId, next(alice.inbox) { it.contentCase == Fury3.Message.ContentCase.DELETE }.delete.targetId)
    }

    @Test
    fun reactionShowsItsCount() {
        val theirs = alice.text("tester", "оцени")
        actionsOf("оцени")
        rule.onNodeWithText("РЕАКЦИЯ").performClick()
        rule.onNodeWithText("\ud83d\udd25").performClick()
        // tester's own reaction gives a count of 1. alice's reaction with the same emoji on her
        // message raises it to 2.
        show("\ud83d\udd25 1")
        assertEquals("\ud83d\udd25", next(alice.inbox) { it.contentCase == Fury3.Message.ContentCase.REACTION }.reaction.emoji)
        alice.message("tester", Fury3.MsgType.MSG_TYPE_REACTION) { setReaction(Fury3.ReactionBody.newBuilder().setTargetId(theirs).setEmoji("\ud83d\udd25")) }
        show("\ud83d\udd25 2")
    }

    @Test
    fun forwardLandsInTheChosenChat() {
        bob.text("tester", "я тоже тут")
        // Waits until bob is a contact, so the forward picker can list him.
        rule.waitUntil(15_000) { runBlocking { viewModel.dao.getContact("bob") } != null }
        alice.text("tester", "перешли bob")
        actionsOf("перешли bob")
        rule.onNodeWithText("ПЕРЕСЛАТЬ").performClick()
        rule.onNodeWithText("bob").performClick()
        // The button's count is the number of chats chosen.
        rule.onNodeWithText("ПЕРЕСЛАТЬ (1)").performClick()
        val got = next(bob.inbox) { it.contentCase == Fury3.Message.ContentCase.COMPLEX }
        assertEquals("перешли bob", got.complex.text)
        // The forward reaches bob as a complex message with the forwarded flag set.
        assertTrue(got.complex.forwarded)
    }

    @Test
    fun searchFindsTheMessageAndJumpsToIt() {
        alice.text("tester", "иголка в стоге")
        // Forty more messages put the one searched for well above the newest.
        repeat(40) { alice.text("tester", "сено $it") }
        // Let the burst land before the screen draws it: the desktop test clock can deadlock with
        // database flows that emit while a frame is being drawn.
        val end = System.currentTimeMillis() + 15_000
        // Polls, for up to 15 s, until the last stored message of the burst is in the database,
        // then waits another 500 ms before the screen draws it.
        while (runBlocking { viewModel.dao.getLastMessage("alice")?.text } != "сено 39" &&
            System.currentTimeMillis() < end) Thread.sleep(50)
        Thread.sleep(500)
        show("сено 39")
        rule.onNode(hasContentDescription("Поиск сообщений")).performClick()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("иголка")
        // "1/1" is the first of one match.
        show("1/1")
        show("иголка в стоге")
        // After the jump, the message found must be on screen.
        rule.onAllNodes(hasText("иголка в стоге")).onFirst().assertIsDisplayed()
    }
}
