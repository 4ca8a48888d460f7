/*
 * Builds a database file by hand at the path the program opens under a temporary user.home, with a
 * version 10 schema, one setting and one message, and then opens it through AppDatabase. Room sees
 * user_version 10 and must take the file through its migrations. The test then expects the setting
 * and the message to come through, and a query over a newer part of the schema to run on the
 * migrated file. The file has to be in place before getDatabase() is first called in this JVM,
 * which the class comment ties to running in a fork of its own.
 */
package data

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import utils.Prefs
import kotlin.test.assertEquals

/** Runs in its own JVM (surefire reuseForks=false), so the database singleton opens the old file. */
class MigrationTest {
    @Test
    fun version10DatabaseOpensThroughTheMigrationsWithItsSettings() {
        val home = Files.createTempDirectory("fury-mig").toFile()
        // Set before anything opens the database, so the file written below is the one AppDatabase
        // finds.
        System.setProperty("user.home", home.path)
        // SQLite creates the file but not the missing directories, so mkdirs() comes first.
        val file = File(home, ".fury_messenger/fury_db_v4.db").apply { parentFile.mkdirs() }
        BundledSQLiteDriver().open(file.path).apply {
            // The statements spell out every table, column, default and index of the version 10
            // layout, since the migrations are run against exactly this schema.
            execSQL("CREATE TABLE `contacts` (`login` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `nickname` TEXT NOT NULL, `isGroup` INTEGER NOT NULL, `isPublic` INTEGER NOT NULL, `isMuted` INTEGER NOT NULL, `allowVoice` INTEGER NOT NULL DEFAULT 1, `allowImage` INTEGER NOT NULL DEFAULT 1, `allowVideo` INTEGER NOT NULL DEFAULT 1, `isChannel` INTEGER NOT NULL DEFAULT 0, `role` TEXT NOT NULL DEFAULT 'user', `usersCount` INTEGER NOT NULL DEFAULT 0, `onlineStatus` INTEGER NOT NULL DEFAULT 0, `description` TEXT NOT NULL DEFAULT '', `avatar` TEXT NOT NULL DEFAULT '', `localname` TEXT NOT NULL DEFAULT '', `sizeLimit` INTEGER NOT NULL DEFAULT 0, `lastCleanupDate` INTEGER NOT NULL DEFAULT 0, `isHidden` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`login`))")
            execSQL("CREATE TABLE `messages` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `chatId` TEXT NOT NULL, `sender` TEXT NOT NULL, `nickname` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `status` INTEGER NOT NULL, `msgType` TEXT NOT NULL, `attachPath` TEXT, `guid` TEXT NOT NULL DEFAULT '', `isSeen` INTEGER NOT NULL DEFAULT 0, `isSystem` INTEGER NOT NULL DEFAULT 0)")
            execSQL("CREATE INDEX `index_messages_serverId` ON `messages` (`serverId`)")
            execSQL("CREATE TABLE `file_refs` (`filename` TEXT NOT NULL, `msgId` INTEGER NOT NULL, PRIMARY KEY(`filename`, `msgId`))")
            execSQL("CREATE INDEX `index_file_refs_msgId` ON `file_refs` (`msgId`)")
            execSQL("CREATE TABLE `message_reactions` (`targetServerId` INTEGER NOT NULL, `chatId` TEXT NOT NULL, `sender` TEXT NOT NULL, `emoji` TEXT NOT NULL, `eventServerId` INTEGER NOT NULL, PRIMARY KEY(`targetServerId`, `sender`))")
            execSQL("CREATE INDEX `index_message_reactions_chatId` ON `message_reactions` (`chatId`)")
            execSQL("CREATE INDEX `index_message_reactions_targetServerId` ON `message_reactions` (`targetServerId`)")
            execSQL("CREATE TABLE `tabs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL)")
            execSQL("CREATE TABLE `tab_members` (`tabId` INTEGER NOT NULL, `contactLogin` TEXT NOT NULL, PRIMARY KEY(`tabId`, `contactLogin`), FOREIGN KEY(`tabId`) REFERENCES `tabs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            execSQL("CREATE TABLE `logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
            execSQL("CREATE TABLE `app_settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
            // Room keeps its bookkeeping in room_master_table; a file Room created always has it,
            // so the handmade file carries it too.
            execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            execSQL("INSERT INTO room_master_table VALUES(42, 'v10')")
            execSQL("INSERT INTO app_settings VALUES('login', 'neo')")
            execSQL("INSERT INTO messages (serverId, chatId, sender, nickname, text, timestamp, status, msgType) VALUES (5, 'bob', 'bob', 'bob', 'old', 1, 0, 'text')")
            // Room reads the schema version from user_version, so 10 makes it apply every
            // migration from version 10 up to its current one.
            execSQL("PRAGMA user_version = 10")
            // Closing the connection writes the file out before Room opens it.
            close()
        }

        // Prefs reads the login from the app_settings row inserted above, so a migration that lost
        // settings fails here.
        assertEquals("neo", Prefs.getString("login"))
        runBlocking {
            val dao = AppDatabase.getDatabase().dao()
            // The single message inserted under version 10 must still list for chat bob.
            assertEquals(listOf("old"), dao.getLimitedMessages("bob", 10).first().map { it.text })
            // An empty list is expected: the query has to run on the migrated file even though
            // nothing in it matches.
            assertEquals(emptyList(), dao.observePrivateWall().first())
        }
    }
}
