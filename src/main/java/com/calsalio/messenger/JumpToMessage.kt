package com.calsalio.messenger

import data.MessageEntity
import kotlinx.coroutines.delay

// Прокрутка к сообщению по серверному или локальному ID
internal suspend fun MainViewModel.jumpToMessageBody(msgServerId: Long, msgLocalId: Long?) {
    // Решаем, как найти сообщение в БД
    val targetMsg = if (msgServerId > 0L) {
        // A positive server ID takes priority; the local ID is used only when the server ID is
        // zero or negative.
        dao.getMessageByServerId(msgServerId)
    } else {
        msgLocalId?.let { dao.getMessageById(it) }
    } ?: return // Если ничего не найдено — выходим

    // Ищем, сколько сообщений НОВЕЕ нашего
    val newerCount = dao.countMessagesNewerThan(
        targetMsg.chatId,
        targetMsg.serverId,
        targetMsg.localId
    ).toInt()

    // Если текущий лимит меньше — расширяем лимит списка!
    // Добавляем запас в 20 сообщений, чтобы прокрутка сработала
    val requiredLimit = newerCount + 20
    // The limit only grows here, never shrinks, so a jump to a recent message keeps a larger
    // existing window.
    if (messageLimit.value < requiredLimit) {
        messageLimit.value = requiredLimit
        // Пауза 300мс перед прокруткой
        delay(300)
    }

    // Сигнализируем компоненту, что пора скроллить на найденный индекс
    scrollTargetIndex.emit(newerCount)
}
