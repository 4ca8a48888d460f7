/*
 * Runs group, profile, privacy, storage and notification jobs through the screens and the view
 * model of one MainViewModel logged in as alice. The server started by startStandIn runs in this
 * JVM with four accounts. Other accounts are Peer sessions that feed envelopes straight into
 * server.handle and read replies from their session's outbox, with no network. waitFor polls a
 * condition, and contact and messages read the view model's database, so tests wait for state
 * there or on the server's own maps. The tests share the view model and the server, so those that
 * change shared settings turn them back in finally blocks.
 */
package com.calsalio.messenger

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calsalio.messenger.screens.GroupSettingsScreen
import com.calsalio.messenger.screens.ProfileScreen
import com.calsalio.messenger.screens.SearchScreen
import com.calsalio.messenger.screens.StorageScreen
import data.Contact
import data.MessageEntity
import fury.v3.Fury3
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import network.GlobalState
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import stubs.server.Server

/**
 * Issue 8's and 13's jobs through the screens and the view model, logged in as alice against the
 * stand-in server; the other accounts are sessions driven at the server itself.
 */
class GroupsProfilesTest {
    companion object {
        lateinit var server: Server
        lateinit var vm: MainViewModel

        @BeforeClass @JvmStatic
        fun setUp() {
            // The temporary home holds the uploads directory that the storage and part-file tests
            // write files into.
            val home = Files.createTempDirectory("fury-groups").toFile()
            System.setProperty("user.home", home.path)
            GlobalState.uploadsDir = File(home, "uploads").apply { mkdirs() }
            server = startStandIn("alice:secret1", "bob:secret1", "carol:secret1", "dora:secret1").server
            vm = MainViewModel()
            vm.connectAndLogin("alice", "secret1")
            waitFor { vm.isLoggedIn && vm.connectionStatus == "Online" }
        }

        /**
         * Polls every 50 ms and throws IllegalStateException once ms runs out.
         */
        fun waitFor(ms: Long = 15_000, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(50)
            }
        }

        fun contact(login: String): Contact? = runBlocking { vm.dao.getContact(login) }

        /**
         * Logs in on a new session, separate from the view model's, and returns the code from the
         * first envelope put in that session's outbox within 5 s. The call fails if nothing comes.
         */
        fun auth(login: String, pass: String): Fury3.AuthCode {
            val s = server.newSession(ByteArray(32))
            server.handle(s, server.env { auth = Fury3.Auth.newBuilder().setLogin(login).setPassword(pass).setAppVersion(GlobalState.AppVer).build() })
            return s.outbox.poll(5, TimeUnit.SECONDS)!!.authResult.code
        }
    }

    /** Another account, logged in through a session of the stand-in. */
    class Peer(login: String) {
        /**
         * Each peer's session is driven in this thread. Replies and pushes wait in s.outbox until
         * await reads them.
         */
        val s = server.newSession(ByteArray(32))
        init { send { auth = Fury3.Auth.newBuilder().setLogin(login).setPassword("secret1").setAppVersion(GlobalState.AppVer).build() } }
        fun send(body: Fury3.Envelope.Builder.() -> Unit) { server.handle(s, server.env(0, body)) }
        /**
         * Uses the text as the guid as well as the body.
         */
        fun say(chat: String, text: String) = send {
            sendMessage = Fury3.SendMessage.newBuilder().setTarget(chat).setGuid(text).setMsgType(Fury3.MsgType.MSG_TYPE_TEXT).setBody(text).build()
        }
        /**
         * Polls for up to 15 s and drops every envelope that does not match.
         */
        fun await(match: (Fury3.Envelope) -> Boolean): Fury3.Envelope {
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end) s.outbox.poll(100, TimeUnit.MILLISECONDS)?.let { if (match(it)) return it }
            error("no matching push")
        }
    }

    @get:Rule val ui = createComposeRule()

    private fun messages(chat: String): List<MessageEntity> = runBlocking { vm.dao.searchMessagesInChat(chat, "") }

    @Test
    fun joinedGroupShowsItsMessages() {
        val bob = Peer("bob")
        bob.send { groupCreate = Fury3.GroupCreate.newBuilder().setGroupId("devs").setName("Devs").setIsPublic(true).build() }
        bob.say("devs", "before join")
        // A public group can be opened before joining, and a message sent earlier must show.
        vm.openChatOrSearch("devs")
        waitFor { messages("devs").any { it.text == "before join" } }
        vm.joinGroup("devs", 0)
        // After the join, alice's role is "user", and messages sent from then on must arrive too.
        waitFor { contact("devs")?.role == "user" }
        bob.say("devs", "after join")
        waitFor { messages("devs").any { it.text == "after join" } }
    }

    @Test
    fun groupIsCreatedFromSearchScreenAfterItsIdCheck() {
        ui.setContent { SearchScreen(vm, onBack = {}) }
        ui.onNodeWithText("НОВАЯ ГРУППА").performClick()
        val fields = ui.onAllNodes(hasSetTextAction())
        // "ab" has two characters, so the screen refuses it with the minimum-of-3 message. "team"
        // is then accepted.
        fields[1].performTextReplacement("ab")
        fields[2].performTextReplacement("Team")
        ui.onNodeWithText("СОЗДАТЬ").performClick()
        ui.onNodeWithText("ID СЛИШКОМ КОРОТКИЙ (МИН 3)").assertExists()
        fields[1].performTextReplacement("team")
        ui.onNodeWithText("СОЗДАТЬ").performClick()
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Group created successfully").fetchSemanticsNodes().isNotEmpty() }
        // The creator of the group gets the owner role.
        assertEquals("owner", contact("team")?.role)
    }

    @Test
    fun roleChangeFromMembersScreenReachesMember() {
        vm.createGroup("crew", "Crew", true)
        waitFor { contact("crew")?.role == "owner" }
        val bob = Peer("bob")
        bob.send { groupJoin = Fury3.GroupJoin.newBuilder().setGroupId("crew").build() }
        vm.setActiveChat("crew")
        ui.setContent { GroupSettingsScreen(vm, "crew", onBack = {}) }
        // Waits until the group counts bob as its second member.
        ui.waitUntil(15_000) { contact("crew")?.usersCount == 2 }
        ui.onNodeWithText("УЧАСТНИКИ", substring = true).performClick()
        ui.waitUntil(15_000) { ui.onAllNodesWithText("@bob").fetchSemanticsNodes().isNotEmpty() }
        // Alice, the owner, has no menu on her own row: the one menu is bob's.
        ui.onNode(hasClickAction() and !hasContentDescription("Назад")).performClick()
        ui.onNodeWithText("СДЕЛАТЬ МОДЕРАТОРОМ").performClick()
        // bob must get the role-change push naming him and the moderator role.
        bob.await { it.hasGroupRoleChanged() && it.groupRoleChanged.login == "bob" && it.groupRoleChanged.role == Fury3.GroupRole.GROUP_ROLE_MODERATOR }
        ui.waitUntil(15_000) { ui.onAllNodesWithText("MODERATOR").fetchSemanticsNodes().isNotEmpty() }
        // Clears the active chat so later tests do not run with crew open.
        vm.setActiveChat("")
    }

    @Test
    fun groupSettingsSavedFromScreenReachServer() {
        vm.createGroup("band", "Band", false)
        waitFor { contact("band")?.role == "owner" }
        ui.setContent { GroupSettingsScreen(vm, "band", onBack = {}) }
        // The second editable field is filled with the description.
        ui.onAllNodes(hasSetTextAction())[1].performTextReplacement("we play")
        ui.onNodeWithText("Голосовые сообщения").performClick()
        ui.onNodeWithText("Канал").performClick()
        ui.onNodeWithText("СОХРАНИТЬ").performClick()
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Settings saved").fetchSemanticsNodes().isNotEmpty() }
        val g = server.groups.byId.getValue("band")
        assertEquals("we play", g.description)
        assertFalse(g.allowVoice)
        // The toggles change voice and channel, image stays allowed, and the group stays private
        // as created.
        assertTrue(g.isChannel && g.allowImage && !g.isPublic)
    }

    @Test
    fun bannedMemberCannotWrite() {
        val bob = Peer("bob")
        bob.send { groupCreate = Fury3.GroupCreate.newBuilder().setGroupId("club").setName("Club").setIsPublic(true).build() }
        vm.joinGroup("club", 0)
        waitFor { contact("club")?.role == "user" }
        // bob, the owner, bans alice. The ban must reach her contact as role "ban".
        bob.send { groupSetRole = Fury3.GroupSetRole.newBuilder().setGroupId("club").setLogin("alice").setRole(Fury3.GroupRole.GROUP_ROLE_BAN).build() }
        waitFor { contact("club")?.role == "ban" }
        vm.sendMessage("club", "let me in")
        waitFor { vm.accessDeniedMessage == "ВЫ ЗАБЛОКИРОВАНЫ В ГРУППЕ" }
        // The server stored no message from alice in club.
        assertTrue(server.messages.values.none { it.msg.sender == "alice" && it.msg.chatId == "club" })
    }

    @Test
    fun banProposalReachesTheOwnerAndARefusedJoinShowsItsReason() {
        vm.createGroup("poll", "Poll", true)
        waitFor { contact("poll")?.role == "owner" }
        val bob = Peer("bob")
        val carol = Peer("carol")
        listOf(bob, carol).forEach { it.send { groupJoin = Fury3.GroupJoin.newBuilder().setGroupId("poll").build() } }
        // bob proposes banning carol. alice, the owner, must get a toast naming both.
        bob.send { groupProposeBan = Fury3.GroupProposeBan.newBuilder().setGroupId("poll").setLogin("carol").build() }
        waitFor { vm.toastMessage == "📣 bob предлагает заблокировать carol в Poll" }

        // Joining a group that does not exist shows the not-found toast.
        vm.joinGroup("nowhere", 0)
        waitFor { vm.toastMessage == "❌ ГРУППА НЕ НАЙДЕНА" }
    }

    @Test
    fun messageInAChatThatIsNotOpenBeepsOnlyWhileTheSoundSettingIsOn() {
        // stubs/asound/filemic.conf writes what the speaker plays to this file, anew on each opening
        val speaker = File(System.getenv("FURY_SPEAKER_RAW"))
        val bob = Peer("bob")
        speaker.delete()
        bob.say("alice", "loud")
        // one 150 ms tone: 16 kHz, 16-bit mono
        waitFor { speaker.length() == 4800L }

        // Turns the sound setting off. The finally block turns it back on for the other tests.
        vm.saveSettings(false)
        try {
            speaker.delete()
            bob.say("alice", "quiet")
            waitFor { messages("bob").any { it.text == "quiet" } }
            // The message has arrived, and an extra second allows for a tone that plays late.
            Thread.sleep(1000)
            assertFalse(speaker.exists(), "a tone played with the sound off")
        } finally {
            vm.saveSettings(true)
        }
    }

    @Test
    fun nicknameChangeReachesContact() {
        val carol = Peer("carol")
        // carol lists alice among her contacts, so saving the name must send her a CheckUserResult
        // for alice.
        carol.send { contactSync = Fury3.ContactSync.newBuilder().addContacts(Fury3.Contact.newBuilder().setLogin("alice")).build() }
        ui.setContent { ProfileScreen(vm, onBack = {}, onLogout = {}) }
        ui.onNode(hasSetTextAction()).performTextReplacement("Alice Cooper")
        ui.onNodeWithText("СОХРАНИТЬ ИМЯ").performClick()
        val seen = carol.await { it.hasCheckUserResult() && it.checkUserResult.target == "alice" }
        assertEquals("Alice Cooper", seen.checkUserResult.nickname)
    }

    @Test
    fun passwordChangeLetsOnlyTheNewPasswordIn() {
        ui.setContent { ProfileScreen(vm, onBack = {}, onLogout = {}) }
        ui.onNodeWithText("ИЗМЕНИТЬ ПАРОЛЬ").performClick()
        val fields = ui.onAllNodes(hasSetTextAction())
        // The second and third fields take the new password and its confirmation.
        fields[1].performTextReplacement("newpass1")
        fields[2].performTextReplacement("newpass1")
        ui.onNodeWithText("ПРИМЕНИТЬ").performClick()
        waitFor { vm.passwordChangeStatus == "SUCCESS" }
        // Each check logs in on a new session: the new password gets AUTH_OK and the old one
        // AUTH_FAIL.
        assertEquals(Fury3.AuthCode.AUTH_OK, auth("alice", "newpass1"))
        assertEquals(Fury3.AuthCode.AUTH_FAIL, auth("alice", "secret1"))
    }

    private fun searchOnScreen(query: String) {
        ui.setContent { SearchScreen(vm, onBack = {}) }
        ui.onNode(hasSetTextAction()).performTextReplacement(query)
        ui.onNodeWithText("НАЙТИ").performClick()
    }

    @Test
    fun privateModeAsksForPinBeforeSearchResultOpens() {
        vm.setPrivateMode(true, "4321")
        waitFor { vm.isPrivateModeEnabled }
        try {
            searchOnScreen("dora")
            ui.waitUntil(15_000) { ui.onAllNodesWithText("@dora").fetchSemanticsNodes().isNotEmpty() }
            ui.onNodeWithText("@dora").performClick()
            // With private mode on, clicking the result only records it as pending.
            waitFor { vm.pendingPrivateSearchTarget == "dora" }
            Thread.sleep(500)
            // After half a second, dora is still not a contact, so the chat did not open.
            assertNull(contact("dora"))
            // What Main's PIN dialog does: a wrong PIN is refused, the right one opens the target.
            assertFalse(vm.verifyPrivatePin("0000"))
            assertTrue(vm.verifyPrivatePin("4321"))
            vm.pendingPrivateSearchTarget = null
            vm.openChatOrSearch("dora", bypassPin = true)
            // With the PIN bypassed, the target becomes the chat to open.
            waitFor { vm.pendingChatTarget == "dora" }
        } finally {
            vm.setPrivateMode(false)
            // Turns private mode back off for the other tests.
            waitFor { !vm.isPrivateModeEnabled }
        }
    }

    @Test
    fun privateModeIsTurnedOffOnlyWithItsPin() {
        vm.setPrivateMode(true, "4321")
        waitFor { vm.isPrivateModeEnabled }
        ui.setContent { ProfileScreen(vm, onBack = {}, onLogout = {}) }
        ui.onNodeWithText("ОТКЛЮЧИТЬ ДЕТСКИЙ РЕЖИМ").performClick()
        ui.onNode(hasText("PIN") and hasSetTextAction()).performTextReplacement("0000")
        ui.onNodeWithText("ОТКЛЮЧИТЬ").performClick()
        // A wrong PIN is refused with a message, and private mode stays on.
        ui.onNodeWithText("НЕВЕРНЫЙ PIN").assertExists()
        assertTrue(vm.isPrivateModeEnabled)
        ui.onNode(hasText("PIN") and hasSetTextAction()).performTextReplacement("4321")
        ui.onNodeWithText("ОТКЛЮЧИТЬ").performClick()
        waitFor { !vm.isPrivateModeEnabled }
    }

    @Test
    fun deletingAMessageWhoseDownloadFailedRemovesItsPartFile() {
        // The part file is named after the message text with ".part" added, in the uploads
        // directory.
        val part = File(GlobalState.uploadsDir, "lost.bin.part").apply { writeBytes(ByteArray(512)) }
        // attachPath "ERR" marks the message whose download failed.
        val msg = MessageEntity(chatId = "bob", sender = "bob", nickname = "bob", text = "lost.bin", timestamp = 1_000, msgType = "file", attachPath = "ERR")
        // The stored copy carries the local id returned by insertMessage.
        val stored = runBlocking { msg.copy(localId = vm.dao.insertMessage(msg)) }
        vm.deleteMessage(stored, false)
        waitFor { !part.exists() }
    }

    @Test
    fun searchFindsUserByLogin() {
        // A partial login finds exactly one user.
        searchOnScreen("caro")
        ui.waitUntil(15_000) { ui.onAllNodesWithText("@carol").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("carol"), vm.searchResults.map { it.id })
    }

    @Test
    fun clearingAllOfAChatInStorageDeletesItsMessagesAndKeepsFilesOtherChatsUse() {
        val dir = GlobalState.uploadsDir!!
        val own = File(dir, "hal.jpg").apply { writeBytes(ByteArray(1024)) }
        val shared = File(dir, "shared.jpg").apply { writeBytes(ByteArray(1024)) }
        runBlocking {
            vm.dao.insertContact(Contact(login = "hal", nickname = "Hal"))
            // shared.jpg is used by chats ivy and hal, and hal.jpg by hal alone.
            for ((chat, file) in listOf("ivy" to shared, "hal" to own, "hal" to shared))
                vm.dao.insertMessage(MessageEntity(chatId = chat, sender = "Me", nickname = "Me", text = "", timestamp = 1_000, msgType = "image", attachPath = file.name))
        }
        ui.setContent { StorageScreen(vm, onBack = {}) }
        ui.waitUntil(15_000) { ui.onAllNodesWithText("👤 HAL").fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasContentDescription("Настроить") and hasAnySibling(hasText("👤 HAL"))).performClick()
        ui.onNodeWithText("УДАЛИТЬ ВСЁ").performClick()
        val media = { chat: String -> runBlocking { vm.dao.getAllMediaMessagesForChat(chat) } }
        // Clearing hal deletes its media messages and the file only it used.
        ui.waitUntil(15_000) { !own.exists() && media("hal").isEmpty() }
        assertTrue(shared.exists())
        // shared.jpg stays because ivy still uses it, and ivy keeps its one message.
        assertEquals(1, media("ivy").size)
    }

    @Test
    fun sizeLimitCleanupRemovesOldestMedia() {
        val dir = GlobalState.uploadsDir!!
        // Together the two 700 KiB files exceed the limit of 1 set below, but one alone does not.
        val old = File(dir, "old.jpg").apply { writeBytes(ByteArray(700 * 1024)) }
        val new = File(dir, "new.jpg").apply { writeBytes(ByteArray(700 * 1024)) }
        runBlocking {
            vm.dao.insertContact(Contact(login = "gus", nickname = "Gus"))
            vm.dao.insertMessage(MessageEntity(chatId = "gus", sender = "gus", nickname = "Gus", text = "", timestamp = 1_000, msgType = "image", attachPath = old.name))
            vm.dao.insertMessage(MessageEntity(chatId = "gus", sender = "gus", nickname = "Gus", text = "", timestamp = 2_000, msgType = "image", attachPath = new.name))
        }
        vm.updateChatSizeLimit("gus", 1)
        // Removal starts with the older timestamp, so old.jpg goes and new.jpg stays.
        waitFor { !old.exists() }
        assertTrue(new.exists())
    }
}
