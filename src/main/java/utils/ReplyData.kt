package utils

/**
 * Quoted message of a reply: id, sender nick, text, attachment filename, sender id and message type.
 */
data class ReplyData(
    val id: Long? = null,
    val nick: String? = null,
    val text: String? = null,
    val filename: String? = null,
    val senderId: String? = null,
    val msgType: String? = null,
)
