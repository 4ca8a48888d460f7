/*
 * Room row assigning a contact login to a user tab.
 */
package data

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * The composite key forbids duplicate pairs, and deleting a tab deletes its rows.
 */
@Entity(
    tableName = "tab_members",
    primaryKeys = ["tabId", "contactLogin"],
    foreignKeys = [
        ForeignKey(
            entity = UserTab::class,
            parentColumns = ["id"],
            childColumns = ["tabId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class TabMember(
    val tabId: Long,
    val contactLogin: String,
)
