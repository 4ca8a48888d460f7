package data

/**
 * Результат обработки пачки сообщений.
 *
 * @property touchedChatIds чаты, затронутые пачкой.
 * @property timingDetail разбивка времени обработки пачки для диагностики.
 *   Пустая строка, если пачка не измерялась.
 * @property createdContactLogins логины контактов, которых этот батч создал впервые.
 */
data class PacketsProcessResult(
    val actions: List<MessageAction>,
    val maxServerId: Long,
    val newGroupThresholds: Map<String, Long>,
    val touchedChatIds: Set<String> = emptySet(),
    val timingDetail: String = "",
    val createdContactLogins: Set<String> = emptySet(),
) {
    /**
     * true, если [createdContactLogins] непуст.
     */
    val createdNewContacts get() = createdContactLogins.isNotEmpty()
}
