/*
 * Draws one member row as a checkbox tied to the shared selectedLogins list. Each toggle adds or
 * removes the contact's login and then reports the login and its new checked state to onToggle.
 */
package com.calsalio.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import data.Contact
import data.displayName

internal class TabMembersItem(
    private val items: List<Any?>,
    private val selectedLogins: SnapshotStateList<String>,
    private val onToggle: (String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at this index must be a Contact, otherwise the cast throws.
        val contact = items[index] as Contact
        val isChecked = selectedLogins.contains(contact.login)
        
        // onToggle runs after selectedLogins is updated, so it sees the new selection.
        TechCheckbox(
            checked = isChecked,
            onCheckedChange = { 
                if (it) selectedLogins.add(contact.login) 
                else selectedLogins.remove(contact.login)
                onToggle(contact.login, it)
            },
            label = contact.displayName()
        )
    }
}
