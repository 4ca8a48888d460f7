package data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The serverId index is not unique, so many rows may share a value, such as the default 0.
 */
@Entity(tableName = "messages", indices = [Index(value = ["serverId"])])
data class MessageEntity(
    @PrimaryKey(autoGenerate = true)
    var localId: Long = 0,
    val serverId: Long = 0,
    val chatId: String,
    val sender: String,
    val nickname: String,
    val text: String,
    val timestamp: Long,
    val status: Int = 0,
    val msgType: String = "text",
    val attachPath: String? = null,
    @ColumnInfo(defaultValue = "")
    val guid: String = UUID.randomUUID().toString(),
    @ColumnInfo(defaultValue = "0")
    val isSeen: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    val isSystem: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    val isDeletedForMe: Boolean = false
)
