package utils

import data.MessageEntity
import java.io.File

// 💡 Структура для группировки файлов физически
data class CleanupFile(
    val file: File,
    val localMsgs: List<MessageEntity>,
    val shares: List<MessageEntity>,
    val effectiveTs: Long
)
