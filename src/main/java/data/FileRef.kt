package data

import androidx.room.Entity
import androidx.room.Index

/**
 * Таблица связей файлов с сообщениями.
 * Позволяет нескольким сообщениям ссылаться на один и тот же файл.
 */
@Entity(tableName = "file_refs", primaryKeys = ["filename", "msgId"], indices = [Index("msgId")])
data class FileRef(
    val filename: String,
    val msgId: Long
)
