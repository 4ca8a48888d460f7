/*
 * Room row in table "ignored_by" holding one login, unique by key.
 */
package data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ignored_by")
data class IgnoredByLogin(
    @PrimaryKey val login: String
)
