/*
 * Describes a recommended group or channel by id, name, description and count.
 */
package utils

data class RecommendationItem(
    val groupId: String = "",
    val groupName: String = "",
    val description: String = "",
    val count: Int = 0,
    /** true = channel; false = group */
    val isChannel: Boolean = false,
)
