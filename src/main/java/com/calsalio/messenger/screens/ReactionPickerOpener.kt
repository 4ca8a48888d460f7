/*
 * Wraps openReactionPicker in a callback with no arguments, passing on the captured flags, target
 * state and message unchanged.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import data.MessageEntity

internal fun reactionPickerOpener(
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    msgForAction: MutableState<MessageEntity?>,
    showReactionPicker: MutableState<Boolean>,
    msg: MessageEntity
): () -> Unit {
    return {
        openReactionPicker(isGuest, isBanned, blockedPeer, msgForAction, showReactionPicker, msg)
    }
}
