/*
 * Room row for a named tab; an id of 0 lets Room assign one on insert.
 */
package data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tabs")
data class UserTab(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val position: Int = 0,
)
