/*
 * Pairs a file with its size; the message and chat fields stay mutable and default to zero or null
 * until set.
 */
package utils

import java.io.File

data class StorageFileItem(

    val fileName: String,
    val file: File,
    val sizeBytes: Long,
    var msgId: Long = 0L,
    var chatId: String? = null,
    var chatName: String? = null,
    var timestamp: Long = 0L
)
