package data

import androidx.room.Embedded

/**
 * A contacts row as the chat list reads it.
 */
data class ContactItem(@Embedded val contact: Contact) {
    /** Keeps the previous instance when nothing changed, so the list does not redraw that row. */
    fun toContact(prev: Contact?): Contact = if (prev == contact) prev else contact
}
