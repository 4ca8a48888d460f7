/*
 * Moves the schema from version 1 to 2 by adding one column to messages.
 */
package data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        // The default fills existing rows, which NOT NULL requires.
        connection.execSQL("ALTER TABLE `messages` ADD COLUMN `isSystem` INTEGER NOT NULL DEFAULT 0")
    }
}
