/*
 * Bundles contact entries and tabs into one sync payload; both lists default to empty.
 */
package network

data class ContactSyncPayloadDto(
    val contacts: List<ContactSyncItemDto> = emptyList(),
    val tabs: List<ContactSyncTabDto> = emptyList()
)
