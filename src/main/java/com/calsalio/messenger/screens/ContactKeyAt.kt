/*
 * Turns a per-contact key function into a key lookup by index over the given contact list.
 */
package com.calsalio.messenger.screens

import data.Contact

private class ContactKeyAt(
    private val key: (Contact) -> String,
    private val items: List<Contact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
