/*
 * Bundles optional text, reply and file list with a forwarded flag; all fields default, so any can
 * be omitted.
 */
package utils

data class ComplexPayload(
    val text: String? = null,
    val reply: ReplyData? = null,
    val files: List<FileData>? = null,
    val isForwarded: Boolean = false // Пересланное сообщение
)
