/*
 * Builds a callback that makes msg the message being replied to.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import data.MessageEntity

internal fun replyTargetSetter(
    msg: MessageEntity,
    replyingTo: MutableState<MessageEntity?>
): (Long) -> Unit {
    return {
        replyingTo.value = msg
    }
}
