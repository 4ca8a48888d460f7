/*
 * Click action for a contact that minimizes any call, clears the viewed profile, resets the right
 * panel to None, and then makes the contact's login the active chat.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import com.calsalio.messenger.MainViewModel
import data.Contact

internal class OpenContactAction(
    private val viewModel: MainViewModel,
    private val contact: Contact,
    private val viewingProfileLogin: MutableState<String?>,
    private val rightPanel: MutableState<HomeRightPanel>
) : () -> Unit {
    override fun invoke() {
        viewModel.callHandler.minimizeCall()
        viewingProfileLogin.value = null
        rightPanel.value = HomeRightPanel.None
        viewModel.setActiveChat(contact.login)
    }
}
