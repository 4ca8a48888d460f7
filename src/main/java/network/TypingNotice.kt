package network

/** Decoded typing-indicator / chat-state notification. */
data class TypingNotice(
    val isMessage: Boolean,
    val login: String,
    val nickname: String,
    val target: String,
    val isGroup: Boolean,
    val action: String
)
