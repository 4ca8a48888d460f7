/*
 * Holds one named, positioned tab with a list of member strings.
 */
package network

data class ContactSyncTabDto(
    val name: String = "",
    val position: Int = 0,
    val members: List<String> = emptyList()
)
