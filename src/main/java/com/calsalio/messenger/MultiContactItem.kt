/*
 * Renders one contact row of a lazy list as a checkbox whose state is read from and written back
 * to the shared observable selectedLogins list. In single-selection mode, checking a row replaces
 * the whole selection.
 */
package com.calsalio.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import data.Contact
import data.displayName

internal class MultiContactItem(
    private val items: List<Any?>,
    private val selectedLogins: SnapshotStateList<String>,
    private val singleSelection: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at this index must be a Contact, otherwise the cast throws.
        val contact = items[index] as Contact
        val isChecked = selectedLogins.contains(contact.login)
        TechCheckbox(checked = isChecked, onCheckedChange = { 
            if (singleSelection) {
                if (it) {
                    // Clearing before adding leaves only this login selected, even if several were
                    // selected before.
                    selectedLogins.clear()
                    selectedLogins.add(contact.login)
                } else {
                    selectedLogins.remove(contact.login)
                }
            } else {
                if (it) selectedLogins.add(contact.login)
                else selectedLogins.remove(contact.login)
            }
        }, label = contact.displayName())
    }
}
