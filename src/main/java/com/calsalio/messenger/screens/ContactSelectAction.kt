/*
 * Long-press action that writes its contact into the shared selected-contact state, replacing any
 * earlier selection.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import data.Contact

internal class SelectContactAction(
    private val contact: Contact,
    private val selectedContact: MutableState<Contact?>
) : () -> Unit {
    override fun invoke() {
        selectedContact.value = contact
    }
}
