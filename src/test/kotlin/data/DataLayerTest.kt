/*
 * Exercises the message DAO on the database the program itself opens, with user.home moved to a
 * fresh temporary directory before any test runs. All three tests write into that same database,
 * so each one uses its own chat login (alice, bob, carol) to keep its rows apart. Rows go in
 * through the DAO and are read back through paged listings, contact previews, unread counts and
 * file-reference lookups. The last test checks what AppDatabase.recreate() keeps and what
 * Prefs.clear() removes.
 */
package data

import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test
import utils.Prefs
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The database as the program opens it: AppDatabase.getDatabase() under user.home. */
class DataLayerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun home() {
            // Set once, before any test opens the database, so every test of the class writes
            // under this temporary home and not the real one.
            System.setProperty("user.home", Files.createTempDirectory("fury-data").toString())
        }
    }

    /**
     * A getter, not a cached value: each use asks getDatabase() again, so the calls made after
     * AppDatabase.recreate() reach whatever it returns then.
     */
    private val dao get() = AppDatabase.getDatabase().dao()

    /**
     * The timestamp defaults to the server id, so a row with serverId 11 is one tick newer than
     * the row with 10.
     */
    private fun msg(chat: String, sender: String, text: String, serverId: Long, type: String = "text", ts: Long = serverId) =
        MessageEntity(serverId = serverId, chatId = chat, sender = sender, nickname = sender, text = text, timestamp = ts, msgType = type)

    @Test
    fun messagesReadBackNewestFirstAndTheirFilesStayReferenced() = runBlocking {
        val first = dao.insertMessage(msg("alice", "alice", "hi", 10))
        val photo = dao.insertMessage(msg("alice", "alice", "cat.jpg", 11, type = "image"))
        // A row not yet acknowledged has serverId 0 and timestamp 0; insertMessageAndSetId must
        // write the new localId back into the entity, because queued.localId is compared below.
        val queued = msg("alice", "Me", "pending", 0)
        dao.insertMessageAndSetId(queued)
        dao.insertMessage(msg("alice", "Me", "edit-cmd", 12, type = "edit"))

        // With a limit of 2 the newest two listed rows are expected: the queued row first, despite
        // its timestamp of 0, then the photo.
        val page = dao.getLimitedMessages("alice", 2).first()
        assertEquals(listOf(queued.localId, photo), page.map { it.localId })
        val all = dao.getLimitedMessages("alice", 10).first()
        assertEquals(listOf(queued.localId, photo, first), all.map { it.localId }, "command rows are not listed")
        assertEquals(2L, dao.countMessagesNewerThan("alice", 10, first))

        // The second list names message ids to leave out: cat.jpg is still named by the photo row,
        // while dog.jpg is named by no row.
        assertEquals(listOf("cat.jpg"), dao.filenamesStillReferenced(listOf("cat.jpg", "dog.jpg"), listOf(first)))
        assertEquals(emptyList(), dao.filenamesStillReferenced(listOf("cat.jpg"), listOf(photo)))
        // Once the photo row is gone, no row names cat.jpg, so the file is no longer referenced.
        dao.deleteMessageByLocalId(photo)
        assertEquals(emptyList(), dao.filenamesStillReferenced(listOf("cat.jpg"), listOf(first)))
    }

    @Test
    fun contactPreviewAndUnreadCountFollowTheMessages() = runBlocking {
        dao.insertContact(Contact(login = "bob"))
        dao.insertMessage(msg("bob", "bob", "one", 20))
        val second = dao.insertMessage(msg("bob", "bob", "two", 21))
        dao.insertMessage(msg("bob", "Me", "mine", 22))

        // Unread count and preview are stored on the contact and recomputed from the messages by
        // these calls, so they run after the inserts.
        dao.recalculateUnreadCount("bob")
        dao.updateLastMessageForChat("bob")
        var bob = dao.getContact("bob")!!
        // Two incoming rows from bob count as unread; the row sent as "Me" does not.
        assertEquals(2, bob.unreadCount)
        // The preview of a row sent as "Me" carries a prefix before its text.
        assertEquals("Вы: mine", bob.lastMessage)

        dao.hideMessageForMe(dao.getLastMessage("bob")!!.localId)
        dao.updateLastMessageForChat("bob")
        // Marking seen up to second - 1 leaves only the row `second` unseen, so the count drops
        // from 2 to 1.
        dao.markLocallySeenUpTo("bob", second - 1)
        dao.recalculateUnreadCount("bob")
        bob = dao.getContact("bob")!!
        assertEquals("two", bob.lastMessage)
        assertEquals(1, bob.unreadCount)

        dao.deleteChatCompletely("bob")
        assertEquals(null, dao.getContact("bob"))
        assertTrue(dao.getLimitedMessages("bob", 10).first().isEmpty())
    }

    @Test
    fun settingsSurviveRecreate() {
        Prefs.putString("nickname", "Neo")
        Prefs.saveWindowGeometry(Prefs.WindowGeometry(1, 2, 300, 400, true))
        runBlocking { dao.insertContact(Contact(login = "carol")) }

        // The contact carol is gone after the recreate, while the nickname setting stays, both
        // through Prefs and as a row returned by getAllSettings().
        AppDatabase.recreate()

        assertEquals("Neo", Prefs.getString("nickname"))
        runBlocking {
            assertEquals(null, dao.getContact("carol"))
            assertEquals("Neo", dao.getAllSettings().single { it.key == "nickname" }.value)
        }
        // clear() removes the nickname but not the window geometry saved earlier, which still
        // loads unchanged.
        Prefs.clear()
        assertEquals(null, Prefs.getString("nickname"))
        assertEquals(Prefs.WindowGeometry(1, 2, 300, 400, true), Prefs.loadWindowGeometry())
    }
}
