/*
 * Defines one row of the Room table "contacts", keyed by login, holding a chat's last-message
 * preview and time, unread count, group, channel and visibility flags, media permissions, and
 * size-limit cleanup data.
 */
package data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room stores Boolean fields as integers, so the defaultValue strings "1" and "0" mean true and
 * false; they become SQL column defaults, separate from the Kotlin defaults, which only apply when
 * a Contact is built in code.
 */
@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey val login: String,
    val lastMessage: String = "",
    val timestamp: Long = 0,
    val unreadCount: Int = 0,
    val nickname: String = "",
    val isGroup: Boolean = false,
    val isPublic: Boolean = false,
    val isMuted: Boolean = false,  // Флаг отключения уведомлений
    
    @ColumnInfo(defaultValue = "1") val allowVoice: Boolean = true,
    @ColumnInfo(defaultValue = "1") val allowImage: Boolean = true,
    @ColumnInfo(defaultValue = "1") val allowVideo: Boolean = true,
    @ColumnInfo(defaultValue = "0") val isChannel: Boolean = false,
    @ColumnInfo(defaultValue = "user") val role: String = "user",
    @ColumnInfo(defaultValue = "0") val usersCount: Int = 0,
    @ColumnInfo(defaultValue = "0") val onlineStatus: Int = 0,
    @ColumnInfo(defaultValue = "") val description: String = "",
    @ColumnInfo(defaultValue = "") val avatar: String = "",
    @ColumnInfo(defaultValue = "") val localname: String = "",
    @ColumnInfo(defaultValue = "0") val sizeLimit: Int = 0,
    @ColumnInfo(defaultValue = "0") val lastCleanupDate: Long = 0,
    @ColumnInfo(defaultValue = "0") val isHidden: Boolean = false
)
