package data

import java.io.File

/**
 * Снимок состояния сессии, нужный для обработки входящих пакетов.
 */
data class MessageSessionContext(
    val myLogin: String,
    /**
     * Порог «устаревшести» по умолчанию — используется, если для конкретной
     * группы нет собственного порога в [groupSilenceThresholds].
     */
    val silenceThreshold: Long,
    /**
     * Пороги silence по группам.
     */
    val groupSilenceThresholds: Map<String, Long>,
    val isSyncActive: Boolean,
    val openChatId: String,
    val isAppForeground: Boolean,
    val uploadsDir: File,
    val markBulkAsSeen: Boolean = true,
    val silentBulk: Boolean = false,
    /**
     * true, если приватный режим активен.
     */
    val isPrivateMode: Boolean = false,
    val privateWallLogins: Set<String> = emptySet(),
)
