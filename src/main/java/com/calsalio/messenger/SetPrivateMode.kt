/*
 * Turns private mode on or off, keeping the saved pin, the view model's pin and the network's
 * private flag in step.
 */
package com.calsalio.messenger

import utils.Prefs

class SetPrivateMode(
    private val enabled: Boolean,
    private val pin: String?,
    private val viewModel: MainViewModel
) {
    fun execute() {
        // Enabling with a null pin falls to the else branch, which clears any saved pin and turns
        // private mode off.
        if (enabled && pin != null) {
            Prefs.putString("private_pin", pin)
            viewModel.privateModePin = pin
            viewModel.network.setPrivate(true)
        } else {
            Prefs.remove("private_pin")
            viewModel.privateModePin = null
            viewModel.network.setPrivate(false)
        }
    }
}
