package data

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File
import utils.Prefs

@Database(
    entities = [Contact::class, MessageEntity::class, FileRef::class, MessageReaction::class, UserTab::class, TabMember::class, LogEntry::class, AppSetting::class, IgnoredByLogin::class, PrivateWallLogin::class],
    version = 13,
    autoMigrations = [AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3)]
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): MessengerDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(): AppDatabase {
            // Double-checked locking: the volatile read skips the lock once the database is built,
            // and the second check inside stops two threads building it twice.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: buildDatabase()
                INSTANCE = instance
                instance
            }
        }

        private fun buildDatabase(): AppDatabase {
            val userHome = System.getProperty("user.home")
            val dbFile = File(userHome, ".fury_messenger/fury_db_v4.db")
            
            // The database lives in a hidden folder under the user's home, which may not exist on
            // a first run.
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

        fun recreate() {
            // The settings are captured before the files are deleted and written back afterwards,
            // so wiping the database keeps the user's settings.
            val prefs = Prefs.snapshot()
            synchronized(this) {
                INSTANCE?.close()
                INSTANCE = null
                val userHome = System.getProperty("user.home")
                val dbFile = File(userHome, ".fury_messenger/fury_db_v4.db")
                dbFile.delete()
                // SQLite keeps uncommitted pages in the write-ahead log and shared-memory files;
                // leaving them beside a new database file could corrupt it.
                File(dbFile.path + "-wal").delete()
                File(dbFile.path + "-shm").delete()
            }
            Prefs.restore(prefs)
        }
    }
}
