/*
 * Holds one emoji's reaction count and whether the current user reacted.
 */
package data

data class ReactionChip(val emoji: String, val count: Int, val reactedByMe: Boolean)
