package data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One settings row per key; the Prefs object mirrors this table in memory.
 */
@Entity(tableName = "app_settings")
data class AppSetting(
    @PrimaryKey val key: String,
    val value: String
)
