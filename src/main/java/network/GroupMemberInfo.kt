/*
 * Carries one group member's login, nickname and optional role, defaulting to empty or null.
 */
package network

data class GroupMemberInfo(
    val login: String = "",
    val nickname: String = "",
    val role: String? = null
)
