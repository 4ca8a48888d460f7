/*
 * Builds a callback that records msg as the target of the action sheet and then sets the flag that
 * shows the sheet.
 */
package com.calsalio.messenger.screens

import androidx.compose.runtime.MutableState
import data.MessageEntity

internal fun actionSheetOpener(
    msg: MessageEntity,
    msgForAction: MutableState<MessageEntity?>,
    showActionSheet: MutableState<Boolean>
): (Long) -> Unit {
    return {
        msgForAction.value = msg
        showActionSheet.value = true
    }
}
