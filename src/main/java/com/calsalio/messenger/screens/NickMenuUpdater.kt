/*
 * Builds a callback that fills the nickname menu state for another user; a tap on the user's own
 * login changes nothing.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import network.GlobalState

internal fun nickMenuUpdater(
    nickMenuLogin: MutableState<String?>,
    nickMenuNickname: MutableState<String?>
): (String, String) -> Unit {
    return { login, nickname ->
        if (login != GlobalState.myLogin) {
            nickMenuLogin.value = login
            // A blank nickname falls back to the login, so ("u1", " ") shows "u1".
            nickMenuNickname.value = nickname.ifBlank { login }
        }
    }
}
