package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsalio.messenger.MainViewModel
import data.Contact

/** Row content for the contacts list with remembered open and select actions. */
class ContactContent(
    private val items: List<Contact>,
    private val viewModel: MainViewModel,
    private val viewingProfileLogin: MutableState<String?>,
    private val rightPanel: MutableState<HomeRightPanel>,
    private val selectedContact: MutableState<Contact?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val contact = items[index]
        // Rebuilt when the view model or contact changes; the states are captured once and are
        // not keys.
        val onOpen = remember(viewModel, contact) {
            OpenContactAction(viewModel, contact, viewingProfileLogin, rightPanel)
        }
        // Keyed on contact alone because selection uses no view model; a replaced
        // selectedContact is not picked up until the contact changes.
        val onSelect = remember(contact) {
            SelectContactAction(contact, selectedContact)
        }
        // Both actions come from the same contact, so open and select always act on the row shown.
        ContactItem(contact, onOpen, onSelect)
    }
}
