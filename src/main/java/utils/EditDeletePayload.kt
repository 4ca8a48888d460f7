package utils

// Payload для EDIT и DELETED
data class EditDeletePayload(
    val targetId: Long = 0L,
    val newText: String = ""
)
