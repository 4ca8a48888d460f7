/*
 * Holds the fixed list of accepted reaction strings. isAllowed accepts the empty string and
 * otherwise requires an exact, whole-string match against an entry. Some entries span several
 * UTF-16 units, so a partial sequence is rejected.
 */
package utils

/**
 * Set of allowed reaction emojis.
 */
object ReactionEmojis {
    val ALL = listOf(
        "\ud83d\udc4d", "\ud83d\udc4e", "\u2764\ufe0f", "\ud83d\udd25", "\ud83e\udd70", "\ud83d\udc4f",
        "\ud83d\ude01", "\ud83e\udd14", "\ud83e\udd2f", "\ud83d\ude31", "\ud83e\udd2c",
        "\ud83d\ude22", "\ud83c\udf89", "\ud83e\udd29", "\ud83e\udd2e", "\ud83d\udca9", "\ud83d\ude4f",
        "\ud83d\udc4c", "\ud83d\udd4a", "\ud83e\udd21", "\ud83e\udd71", "\ud83e\udd74",
        "\ud83d\ude0d", "\ud83d\udc33", "\u2764\ufe0f\u200d\ud83d\udd25", "\ud83c\udf1a", "\ud83c\udf2d",
        "\ud83d\udcaf", "\ud83e\udd23", "\u26a1",
    )

    /** Valid emoji: empty, otherwise must be in [ALL]. */
    fun isAllowed(emoji: String): Boolean = emoji.isEmpty() || emoji in ALL
}
