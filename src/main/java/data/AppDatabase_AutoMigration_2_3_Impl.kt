/*
 * Moves the schema from version 2 to 3 by adding two text columns to contacts.
 */
package data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class AppDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        // Each default fills existing rows, which NOT NULL requires.
        connection.execSQL("ALTER TABLE `contacts` ADD COLUMN `avatar` TEXT NOT NULL DEFAULT ''")

        connection.execSQL("ALTER TABLE `contacts` ADD COLUMN `localname` TEXT NOT NULL DEFAULT ''")
    }
}
