package data

import androidx.room.Entity
import androidx.room.Index

/**
 * Реакция (emoji) на сообщение. Ключ — пара (targetServerId, sender): у одного
 * отправителя на одно сообщение хранится одна реакция.
 *
 * Хранение: отдельная таблица с индексами по [chatId] и [targetServerId].
 */
@Entity(
    tableName = "message_reactions",
    indices = [
        Index(value = ["chatId"]),
        Index(value = ["targetServerId"]),
    ],
    primaryKeys = ["targetServerId", "sender"],
)
/**
 * Since the primary key is (targetServerId, sender), a second reaction from the same sender on the
 * same message replaces the first instead of adding a row.
 */
data class MessageReaction(
    val targetServerId: Long,
    val chatId: String,
    val sender: String,
    val emoji: String,
    /**
     * server_id самого события реакции. Не входит в первичный ключ.
     */
    val eventServerId: Long = 0L,
)
