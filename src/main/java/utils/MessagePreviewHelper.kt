/*
 * Builds a one-line chat preview from an author prefix and either the message text or a bracketed
 * media label; complex payloads are parsed so that their first file sets the label and any caption
 * follows it.
 */
package utils

object MessagePreviewHelper {
    /**
     * isMe takes precedence over group naming; in a group an empty nickname gives no prefix, and
     * outside groups other senders get none.
     */
    fun generate(msgType: String, payload: String, isMe: Boolean, senderNickname: String, isGroup: Boolean): String {
        // 1. Определяем префикс автора
        val prefix = if (isMe) "Вы: " else if (isGroup && senderNickname.isNotEmpty()) "$senderNickname: " else ""

        // 2. Извлекаем "чистый" контент (текст или тип медиа)
        val content = getCleanContent(msgType, payload)

        // 3. Возвращаем итог (например: "Вы: [Видео]" или "Никита: Привет")
        return prefix + content
    }

    // Вспомогательная функция возврата чистого текста/типа контента
    fun getCleanContent(msgType: String, payload: String?): String {
        val text = payload ?: ""
        return when (msgType) {
            "system" -> text
            "call" -> "Звонок"
            "file" -> "[Файл]"
            "text" -> text
            "image" -> "[Фото]"
            "video" -> "[Видео]"
            "voice" -> if (payload?.startsWith("voice_") == true) "[Голосовое]" else "[Музыка]"
            "complex" -> {
                val data = PayloadHelper.fromJson(text)
                val firstFile = data?.files?.firstOrNull()
                val prefix = when (firstFile?.type) {
                    "image" -> "[Фото]"
                    "video" -> "[Видео]"
                    "voice" -> if (firstFile.name.startsWith("voice_")) "[Голосовое]" else "[Музыка]"
                    "file" -> "[Файл]"
                    // With no parsed payload or no files, the prefix stays empty and only the
                    // caption is shown.
                    null -> ""
                    else -> "[Файл]"
                }
                val caption = data?.text
                if (prefix.isNotEmpty()) {
                    // An image with caption "hi" gives "[Фото] hi"; without a caption only the
                    // label is returned.
                    if (!caption.isNullOrEmpty()) "$prefix $caption" else prefix
                } else {
                    // A complex payload with neither files nor a caption falls back to
                    // "[Сообщение]".
                    caption.takeUnless { it.isNullOrEmpty() } ?: "[Сообщение]"
                }
            }
            else -> "..."
        }
    }
}
