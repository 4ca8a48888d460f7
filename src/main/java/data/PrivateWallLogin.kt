package data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Логин из списка приватной стены.
 */
@Entity(tableName = "private_wall")
data class PrivateWallLogin(
    @PrimaryKey val login: String,
)
