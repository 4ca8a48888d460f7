/*
 * Forwards one stored message to several chats by repackaging its content as a "complex" payload
 * marked as forwarded. Text and files come either from the existing complex JSON or from the
 * message type and local attachment path, and are serialized once. For each non-blank target
 * login, a new outgoing message is stored through dao, the contact preview is updated and the
 * message is sent over network, with a short pause between targets.
 */
package com.calsalio.messenger

import data.MessageEntity
import java.io.File
import utils.ComplexPayload
import utils.FileData
import utils.PayloadHelper
import kotlinx.coroutines.delay

// ==========================================
// Пересылка сообщений
// ==========================================
internal suspend fun MainViewModel.forwardMessageJob(originalMsg: MessageEntity, targetLogins: List<String>) {
    // One timestamp is shared by every forwarded copy and its contact preview.
    val ts = System.currentTimeMillis()

    var forwardText: String? = null
    var forwardFiles: List<FileData>? = null
    val previewPath = originalMsg.attachPath // Локальный путь вложения исходного сообщения

    // Разделение контента по типам
    if (originalMsg.msgType == "complex") {
        val oldPayload = PayloadHelper.fromJson(originalMsg.text)
        forwardText = oldPayload?.text
        forwardFiles = oldPayload?.files
    } else {
        // Media messages forward only their file, so a "voice" message yields null text and one
        // FileData of type "voice".
        if (originalMsg.msgType !in listOf("video", "image", "voice")) {
            forwardText = originalMsg.text
        }

        if (previewPath != null) {
            val fType = when (originalMsg.msgType) {
                "image" -> "image"; "video" -> "video"; "voice" -> "voice"; else -> "file"
            }
            forwardFiles = listOf(FileData(File(previewPath).name, fType))
        }
    }

    // 1. Формируем пакет данных
    val payload = ComplexPayload(
        text = forwardText,
        files = forwardFiles,
        isForwarded = true
    )

    val complexJson = PayloadHelper.toJson(payload)

    // 2. Раскидываем выбранным контактам
    targetLogins.forEach { target ->
        if (target.isBlank()) return@forEach

        // Создаем новый объект. Обратите внимание: передаем complexJson в поле text
        val forwardMsg = MessageEntity(
            chatId = target,
            sender = "Me",
            nickname = getCurrentNickname(),
            text = complexJson,
            attachPath = previewPath, // привязываем локальный путь
            timestamp = ts,
            msgType = "complex",
            status = 0
        )

        dao.insertMessageAndSetId(forwardMsg)

        // If any files are attached, the preview shows the generic forwarded label. Otherwise it
        // shows the forwarded text, or the same label when that text is null.
        val previewText = if(!forwardFiles.isNullOrEmpty()) "Пересланное сообщение" else forwardText ?: "Пересланное сообщение"
        updateContactPreview(target, "Вы: $previewText", ts)

        // 3. Отправка на сервер
        network.sendMessage(forwardMsg)
        delay(50) // Небольшая пауза между отправками
    }
}
