/*
 * Holds one contact entry for sync, with mute and group flags.
 */
package network

data class ContactSyncItemDto(
    val login: String = "",
    val localname: String = "",
    val is_muted: Boolean = false,
    val is_group: Boolean = false
)
