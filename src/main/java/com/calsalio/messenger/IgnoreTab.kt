package com.calsalio.messenger

object IgnoreTab {
    /**
     * The leading control character makes this name impossible to enter, because rejectUserName
     * refuses any control character.
     */
    const val NAME = "\u0001IGNORE"

    fun isSystem(name: String): Boolean = name == NAME

    /** true, если имя пустое, содержит управляющие символы или совпадает с системным */
    fun rejectUserName(raw: String): Boolean {
        val normalized = raw.trim().uppercase()
        // The control-character check runs on raw, not on the trimmed text.
        return normalized.isEmpty() || raw.any { it.code < 32 } || isSystem(normalized)
    }
}
