/*
 * Pairs a target id with an emoji; defaults are 0 and empty.
 */
package utils

data class ReactionPayload(
    val targetId: Long = 0,
    val emoji: String = "",
)
