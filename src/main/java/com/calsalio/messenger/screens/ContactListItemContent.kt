/*
 * Renders one contact row of a lazy list by index. A click minimizes any call, clears the viewed
 * profile and the right panel, then opens that contact's chat. A long click marks the contact as
 * selected. The three MutableState fields belong to the caller, so these writes change the
 * caller's state.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsalio.messenger.MainViewModel
import data.Contact

private class ContactListItemContent(
    private val items: List<Contact>,
    private val viewModel: MainViewModel,
    private val viewingProfileLogin: MutableState<String?>,
    private val rightPanel: MutableState<HomeRightPanel>,
    private val selectedContact: MutableState<Contact?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val contact = items[index]
        // Both handlers are remembered per contact, so recomposing the same row reuses the same
        // lambdas.
        ContactItem(
            contact = contact,
            onClick = remember(viewModel, contact) {
                {
                    viewModel.callHandler.minimizeCall()
                    viewingProfileLogin.value = null
                    rightPanel.value = HomeRightPanel.None
                    viewModel.setActiveChat(contact.login)
                }
            },
            onLongClick = remember(contact) { { selectedContact.value = contact } }
        )
    }
}
