/*
 * Defines the Room database stored as one SQLite file under the user's home directory, its schema
 * migrations, and two helpers over its entities. getDatabase builds one shared instance lazily
 * with double-checked locking. recreate closes that instance and deletes the file and its WAL and
 * shared-memory companions, so the next getDatabase call builds an empty database. Versions 1 to 3
 * use Room auto-migrations. Versions 3 to 13 run explicit SQL, and a version with no migration
 * path falls back to destructive recreation.
 */
package data

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import java.io.File
import utils.Prefs
import utils.extractFileNamesFromMessage

@Database(
    entities = [Contact::class, MessageEntity::class, FileRef::class, MessageReaction::class, UserTab::class, TabMember::class, LogEntry::class, AppSetting::class, IgnoredByLogin::class, PrivateWallLogin::class],
    version = 13,
    autoMigrations = [AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3)]
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): MessengerDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked fast-path read in
         * getDatabase.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The fast path returns the cached instance without locking. Inside the lock INSTANCE is
         * checked again, so two threads that pass the first check together still build only one
         * database.
         */
        fun getDatabase(): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: buildDatabase()
                INSTANCE = instance
                instance
            }
        }

        private fun buildDatabase(): AppDatabase {
            // recreate repeats this same path, so the two must change together.
            val userHome = System.getProperty("user.home")
            val dbFile = File(userHome, ".fury_messenger/fury_db_v4.db")
            
            // Creates the directory first because SQLite does not create missing parent
            // directories when it opens a file.
            if (!dbFile.parentFile.exists()) {
                dbFile.parentFile.mkdirs()
            }

            return Room.databaseBuilder<AppDatabase>(
                name = dbFile.absolutePath
            )
            .setDriver(BundledSQLiteDriver())
            .addMigrations(
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
                MIGRATION_8_9,
                MIGRATION_9_10,
                MIGRATION_10_11,
                MIGRATION_11_12,
                MIGRATION_12_13
            )
            .fallbackToDestructiveMigration(true)
            .build()
        }

        /**
         * Prefs is snapshotted before the database is closed and restored after the lock is
         * released, so its contents carry over the deletion.
         */
        fun recreate() {
            val prefs = Prefs.snapshot()
            synchronized(this) {
                INSTANCE?.close()
                // Clearing INSTANCE inside the lock makes the next getDatabase call build a new
                // file instead of returning the closed instance.
                INSTANCE = null
                val userHome = System.getProperty("user.home")
                val dbFile = File(userHome, ".fury_messenger/fury_db_v4.db")
                dbFile.delete()
                // The -wal and -shm files belong to SQLite's write-ahead log. Deleting them keeps
                // stale log pages from being applied to the new database file.
                File(dbFile.path + "-wal").delete()
                File(dbFile.path + "-shm").delete()
            }
            Prefs.restore(prefs)
        }
    }
}

internal val MEDIA_MSG_TYPES = setOf("image", "voice", "video", "file")

/**
 * Adds sizeLimit and lastCleanupDate with a default of 0, then sets sizeLimit to 200 for group
 * contacts only. The UPDATE has to run after the ALTER that creates the column.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE contacts ADD COLUMN sizeLimit INTEGER NOT NULL DEFAULT 0")
        connection.execSQL("ALTER TABLE contacts ADD COLUMN lastCleanupDate INTEGER NOT NULL DEFAULT 0")
        connection.execSQL("UPDATE contacts SET sizeLimit = 200 WHERE isGroup = 1")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        // IF NOT EXISTS lets this step run without failing when an index of the same name is
        // already present.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_serverId` ON `messages` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_isSeen` ON `messages` (`chatId`, `isSeen`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chatId_localId` ON `messages` (`chatId`, `localId`)")
    }
}

// Убираем индексы, созданные в v4→5
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        // IF EXISTS lets this step run even when some of these indexes were never created.
        connection.execSQL("DROP INDEX IF EXISTS `index_messages_serverId`")
        connection.execSQL("DROP INDEX IF EXISTS `index_messages_chatId_isSeen`")
        connection.execSQL("DROP INDEX IF EXISTS `index_messages_chatId_localId`")
    }
}

// Восстанавливаем индекс по serverId
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_serverId` ON `messages` (`serverId`)")
    }
}

// file_refs — ссылки сообщений на файлы вложений
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        // The composite key lets one file name belong to many messages and one message reference
        // many files, but it rejects a repeated pair.
        connection.execSQL("""
            CREATE TABLE IF NOT EXISTS `file_refs` (
                `filename` TEXT NOT NULL,
                `msgId` INTEGER NOT NULL,
                PRIMARY KEY(`filename`, `msgId`)
            )
        """.trimIndent())
        // Supports lookups of all files for a given message.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_refs_msgId` ON `file_refs` (`msgId`)")
    }
}

// Скрытые контакты
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE contacts ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0")
    }
}

// Реакции на сообщения: одна реакция на сообщение от каждого отправителя
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("""
            CREATE TABLE IF NOT EXISTS `message_reactions` (
                `targetServerId` INTEGER NOT NULL,
                `chatId` TEXT NOT NULL,
                `sender` TEXT NOT NULL,
                `emoji` TEXT NOT NULL,
                `eventServerId` INTEGER NOT NULL,
                PRIMARY KEY(`targetServerId`, `sender`)
            )
        """.trimIndent())
        // These indexes support reaction lookups per chat and per target message.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_reactions_chatId` ON `message_reactions` (`chatId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_reactions_targetServerId` ON `message_reactions` (`targetServerId`)")
    }
}

val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(connection: SQLiteConnection) {
        // Existing messages get isDeletedForMe = 0 through the column default.
        connection.execSQL("ALTER TABLE messages ADD COLUMN isDeletedForMe INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(connection: SQLiteConnection) {
        // Holds one row per login, and the primary key rejects duplicate logins.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ignored_by` (`login` TEXT NOT NULL, PRIMARY KEY(`login`))")
    }
}

val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(connection: SQLiteConnection) {
        // Holds one row per login, like ignored_by.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `private_wall` (`login` TEXT NOT NULL, PRIMARY KEY(`login`))")
    }
}

/**
 * Имя контакта для отображения: локальное имя, иначе ник, иначе логин.
 */
fun Contact.displayName(): String = localname.ifEmpty { nickname.ifEmpty { login } }

/**
 * Строит список FileRef для сохранения вместе с сообщением.
 * msg.id должен быть известен: либо после insert() (auto-gen), либо при явном id.
 */
fun fileRefsForMessage(msgId: Long, msg: MessageEntity): List<FileRef> {
    // A msgId of 0 or below means the message has no id yet, so no refs are built for it. System
    // messages get none either.
    if (msgId <= 0 || msg.isSystem) return emptyList()
    // Each extracted name is cut to its last path component, and blank names and "." are dropped.
    // Duplicates are then removed because the (filename, msgId) key would reject a repeat. For
    // example, "a/b.png" and "c/b.png" yield a single FileRef for "b.png".
    return extractFileNamesFromMessage(msg)
        .map { File(it).name }
        .filter { it.isNotBlank() && it != "." }
        .distinct()
        .map { FileRef(filename = it, msgId = msgId) }
}
