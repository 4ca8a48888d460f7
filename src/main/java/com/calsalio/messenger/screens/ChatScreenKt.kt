package com.calsalio.messenger.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.text.input.TextFieldValue
import com.calsalio.messenger.MainViewModel
import data.MessageEntity
import java.io.File
import utils.determineFileType
import utils.groupMediaBlockMessage

private fun readHasInitialScrolled(hasInitialScrolled: androidx.compose.runtime.MutableState<Boolean>): Boolean = hasInitialScrolled.value

private fun writeHasInitialScrolled(hasInitialScrolled: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    hasInitialScrolled.value = value
}

private fun readLastKnownMsgId(lastKnownMsgId: androidx.compose.runtime.MutableState<Long>): Long = lastKnownMsgId.value

private fun writeLastKnownMsgId(lastKnownMsgId: androidx.compose.runtime.MutableState<Long>, value: Long) {
    lastKnownMsgId.value = value
}

private fun readPendingVoicePath(pendingVoicePath: androidx.compose.runtime.MutableState<File?>): File? = pendingVoicePath.value

private fun writePendingVoicePath(pendingVoicePath: androidx.compose.runtime.MutableState<File?>, file: File?) {
    pendingVoicePath.value = file
}

private fun readMediaViewer(mediaViewer: androidx.compose.runtime.MutableState<Pair<Long, Int>?>): Pair<Long, Int>? = mediaViewer.value

fun writeMediaViewer(mediaViewer: androidx.compose.runtime.MutableState<Pair<Long, Int>?>, pair: Pair<Long, Int>?) {
    mediaViewer.value = pair
}

fun readLastSeenBuffer(lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>): MessageEntity? = lastSeenBuffer.value

private fun writeLastSeenBuffer(lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>, entity: MessageEntity?) {
    lastSeenBuffer.value = entity
}

private fun readCurrentContact(currentContact: androidx.compose.runtime.State<data.Contact?>): data.Contact? = currentContact.value

private fun readIgnoredBy(ignoredBy: androidx.compose.runtime.State<List<String>>): List<String> = ignoredBy.value

private fun readIgnoreContacts(ignoreContacts: androidx.compose.runtime.State<List<data.Contact>>): List<data.Contact> = ignoreContacts.value

private fun readPrivateWall(privateWall: androidx.compose.runtime.State<List<String>>): List<String> = privateWall.value

/**
 * Only messages with a positive serverId can get reactions. System and call messages are excluded,
 * as are guests, banned users and blocked peers.
 */
private fun canOpenReactionPicker(isGuest: Boolean, isBanned: Boolean, blockedPeer: Boolean, msg: MessageEntity): Boolean =
    !isGuest && !isBanned && !blockedPeer && msg.serverId > 0 && msg.msgType != "system" && msg.msgType != "call"

fun openReactionPicker(
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    msgForAction: androidx.compose.runtime.MutableState<MessageEntity?>,
    showReactionPicker: androidx.compose.runtime.MutableState<Boolean>,
    msg: MessageEntity
) {
    if (!canOpenReactionPicker(isGuest, isBanned, blockedPeer, msg)) {
        return
    }
    // The target message is stored before the picker is shown, so the picker never opens without
    // one.
    writeMsgForAction(msgForAction, msg)
    writeShowReactionPicker(showReactionPicker, true)
}

private fun readMostRecentVisibleUnseenMsg(mostRecentVisibleUnseenMsg: androidx.compose.runtime.State<MessageEntity?>): MessageEntity? = mostRecentVisibleUnseenMsg.value

private fun trySendFiles(
    canAcceptMediaInput: Boolean,
    attachFullyBlocked: Boolean,
    isGroup: Boolean,
    canSendVoice: Boolean,
    canSendImage: Boolean,
    canSendVideo: Boolean,
    viewModel: MainViewModel,
    targetLogin: String,
    groupMediaBlockedMessage: androidx.compose.runtime.MutableState<String>,
    showFileTooLargeDialog: androidx.compose.runtime.MutableState<Boolean>,
    textValue: androidx.compose.runtime.MutableState<TextFieldValue>,
    replyingTo: androidx.compose.runtime.MutableState<MessageEntity?>,
    files: List<File>
) {
    if (!canAcceptMediaInput) return
    if (attachFullyBlocked) {
        writeGroupMediaBlockedMessage(groupMediaBlockedMessage, "Медиафайлы запрещены в этой группе")
        return
    }
    // Files that are missing or not regular files are dropped before the cap, so up to 10 real
    // files are kept. Any beyond the first 10 are ignored without notice.
    val existing = files.filter { it.exists() && it.isFile }.take(10)
    if (existing.isEmpty()) return
    // 20 MB per-file limit
    val sized = existing.filter { it.length() <= 20971520L }
    // The too-large dialog is shown, but the remaining files are still sent.
    if (sized.size < existing.size) {
        writeShowFileTooLargeDialog(showFileTooLargeDialog, true)
    }
    if (sized.isEmpty()) return
    // A single disallowed file type cancels the whole batch. The first block message found is
    // shown, and nothing is sent.
    for (file in sized) {
        val blockMsg = groupMediaBlockMessage(file.determineFileType(), isGroup, canSendVoice, canSendImage, canSendVideo)
        if (blockMsg != null) {
            writeGroupMediaBlockedMessage(groupMediaBlockedMessage, blockMsg)
            return
        }
    }
    val text = readTextValue(textValue).text
    // Blank input is sent as a null caption. The current reply target goes with the files.
    viewModel.sendComplexMessage(targetLogin, text.ifBlank { null }, sized, readReplyingTo(replyingTo))
    // Input and reply are cleared only after the send call, so an early return above keeps the
    // draft.
    writeTextValue(textValue, TextFieldValue(""))
    writeReplyingTo(replyingTo, null)
}

private fun readIsDragOver(isDragOver: androidx.compose.runtime.MutableState<Boolean>): Boolean = isDragOver.value

private fun writeIsDragOver(isDragOver: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    isDragOver.value = value
}

private fun noopTextHandler(it: String) {
    // Intentionally does nothing.
}

private fun jumpToSearchResultAt(
    viewModel: MainViewModel,
    searchResults: androidx.compose.runtime.MutableState<List<MessageEntity>>,
    pendingScrollTargetId: androidx.compose.runtime.MutableState<Long?>,
    index: Int
) {
    // An empty list or out-of-range index does nothing, so callers may pass any index.
    if (readSearchResults(searchResults).isEmpty() || index !in readSearchResults(searchResults).indices) {
        return
    }
    val targetMsg = readSearchResults(searchResults)[index]
    // Scrolling is keyed by serverId when it is positive, otherwise by localId. This matches
    // messages not yet known to the server.
    writePendingScrollTargetId(pendingScrollTargetId, targetMsg.serverId.takeIf { it > 0 } ?: targetMsg.localId)
    viewModel.jumpToMessage(targetMsg.serverId, targetMsg.localId)
}

private fun lastSeenDisposeEffect(
    lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>,
    viewModel: MainViewModel,
    scope: DisposableEffectScope
): DisposableEffectResult = LastSeenDisposeResult(lastSeenBuffer, viewModel)

/**
 * When the effect leaves composition, the chat of the last buffered message is marked read with
 * 0L. Nothing is sent if no message was buffered.
 */
private class LastSeenDisposeResult(
    private val lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>,
    private val viewModel: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        val buf = readLastSeenBuffer(lastSeenBuffer)
        if (buf != null) {
            viewModel.markMessagesAsRead(buf.chatTarget, 0L)
        }
    }
}

private fun trySendPickedFiles(
    canAcceptMediaInput: Boolean,
    attachFullyBlocked: Boolean,
    isGroup: Boolean,
    canSendVoice: Boolean,
    canSendImage: Boolean,
    canSendVideo: Boolean,
    viewModel: MainViewModel,
    targetLogin: String,
    groupMediaBlockedMessage: androidx.compose.runtime.MutableState<String>,
    showFileTooLargeDialog: androidx.compose.runtime.MutableState<Boolean>,
    textValue: androidx.compose.runtime.MutableState<TextFieldValue>,
    replyingTo: androidx.compose.runtime.MutableState<MessageEntity?>,
    files: List<File>
) {
    trySendFiles(
        canAcceptMediaInput = canAcceptMediaInput,
        attachFullyBlocked = attachFullyBlocked,
        isGroup = isGroup,
        canSendVoice = canSendVoice,
        canSendImage = canSendImage,
        canSendVideo = canSendVideo,
        viewModel = viewModel,
        targetLogin = targetLogin,
        groupMediaBlockedMessage = groupMediaBlockedMessage,
        showFileTooLargeDialog = showFileTooLargeDialog,
        textValue = textValue,
        replyingTo = replyingTo,
        files = files
    )
}

@OptIn(ExperimentalComposeUiApi::class)
private fun canAcceptDrop(canAcceptDropLatest: androidx.compose.runtime.State<Boolean>, it: DragAndDropEvent): Boolean = canAcceptDropLatest.value

private fun updateSearchQuery(searchQuery: androidx.compose.runtime.MutableState<String>, it: String) {
    writeSearchQuery(searchQuery, it)
}

private fun nextSearchResult(
    jumpToSearchResult: (Int) -> Unit,
    currentSearchIndex: androidx.compose.runtime.MutableState<Int>,
    searchResults: androidx.compose.runtime.MutableState<List<MessageEntity>>
) {
    // The index stops at the last result without wrapping. With no results, size - 1 is -1, so
    // nothing moves.
    if (readCurrentSearchIndex(currentSearchIndex) < readSearchResults(searchResults).size - 1) {
        writeCurrentSearchIndex(currentSearchIndex, readCurrentSearchIndex(currentSearchIndex) + 1)
        // The index is written first, so the jump reads the updated value.
        jumpToSearchResult(readCurrentSearchIndex(currentSearchIndex))
    }
}

private fun previousSearchResult(
    jumpToSearchResult: (Int) -> Unit,
    currentSearchIndex: androidx.compose.runtime.MutableState<Int>
) {
    // The index stops at 0 without wrapping.
    if (readCurrentSearchIndex(currentSearchIndex) > 0) {
        writeCurrentSearchIndex(currentSearchIndex, readCurrentSearchIndex(currentSearchIndex) - 1)
        jumpToSearchResult(readCurrentSearchIndex(currentSearchIndex))
    }
}
