/*
 * Adapts a per-contact content-type function into a lookup by index over a fixed contact list.
 */
package com.calsalio.messenger.screens

import data.Contact

private class ContactContentTypeAt(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
