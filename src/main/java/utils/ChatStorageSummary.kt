package utils

/**
 * Сводка по занятому месту для одного чата (группового или личного).
 *
 * @property chatId идентификатор чата.
 * @property name   отображаемое имя.
 * @property totalSize суммарный размер.
 * @property fileCount количество файлов.
 * @property isGroup true — групповой чат.
 * @property sizeLimit лимит размера (0 по умолчанию).
 */
data class ChatStorageSummary(
    val chatId: String,
    val name: String,
    val totalSize: Long,
    val fileCount: Int,
    val isGroup: Boolean = false,
    val sizeLimit: Int = 0
)
