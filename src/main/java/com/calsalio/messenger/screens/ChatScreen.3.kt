package com.calsalio.messenger.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.cyberBlue
import data.MessageEntity

/**
 * Кнопки шапки чата: поиск, индикатор статуса собеседника (только в личном чате),
 * настройки группы (для участников, не гостей) или звонок (если собеседник не заблокирован).
 */
@Composable
private fun ChatRowActions(
    isGroup: Boolean,
    statusColor: Color,
    isGuest: Boolean,
    blockedPeer: Boolean,
    viewModel: MainViewModel,
    targetLogin: String,
    isSearchActive: MutableState<Boolean>,
    showGroupSettings: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { isSearchActive.value = true }) { searchIcon() }
        if (!isGroup) {
            Box(
                modifier = Modifier.size(8.dp).clip(CircleShape)
                    .background(statusColor)
                    .border(1.dp, Color.Black.copy(alpha = 0.5f), CircleShape)
            )
            // The spacer stays even when the call button is hidden.
            Spacer(Modifier.width(14.dp))
        }
        // A guest in a group gets neither button. A private chat with a blocked peer also shows no
        // call button.
        if (isGroup && !isGuest) {
            IconButton(onClick = { showGroupSettings.value = true }) { groupSettingsIcon() }
        } else if (!isGroup && !blockedPeer) {
            IconButton(onClick = { viewModel.callHandler.startCall(targetLogin) }) { callIcon() }
        }
    }
}

/**
 * Keys must be unique within the list, or Compose throws. A localId key keeps item state attached
 * to its message when messages are inserted or reordered.
 */
private fun messageKey(m: MessageEntity): Any = m.localId

private fun messageListContent(
    messages: State<List<MessageEntity>>,
    highlightedMsgId: MutableState<String?>,
    viewModel: MainViewModel,
    isChannel: Boolean,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    reactionsByTarget: Map<String, List<kotlinx.serialization.json.JsonObject>>,
    msgForAction: MutableState<MessageEntity?>,
    showReactionPicker: MutableState<Boolean>,
    mediaViewer: MutableState<Triple<List<String>, Int, Boolean>?>,
    pendingScrollTargetId: MutableState<String?>,
    nickMenuLogin: MutableState<String?>,
    nickMenuNickname: MutableState<String?>,
    showActionSheet: MutableState<Boolean>,
    replyingTo: MutableState<MessageEntity?>,
    lazyListScope: LazyListScope,
) {
    // The list is read once so that count, key and item content all index the same snapshot, even
    // if the state changes mid-composition.
    val messageList = messages.value
    lazyListScope.items(
        count = messageList.size,
        key = { index: Int -> messageKey(messageList[index]) },
    ) { index ->
        val msg: MessageEntity = messageList[index]
        messageItemContent(
            msg = msg, index = index, messages = messageList,
            highlightedMsgId = highlightedMsgId, viewModel = viewModel,
            isChannel = isChannel, isGuest = isGuest, isBanned = isBanned,
            blockedPeer = blockedPeer,
            reactionsByTarget = reactionsByTarget, msgForAction = msgForAction,
            showReactionPicker = showReactionPicker, mediaViewer = mediaViewer,
            pendingScrollTargetId = pendingScrollTargetId,
            nickMenuLogin = nickMenuLogin, nickMenuNickname = nickMenuNickname,
            showActionSheet = showActionSheet, replyingTo = replyingTo,
        )
    }
    // The footer is always the last item, after every message. It has no key.
    lazyListScope.item { footerItem() }
}

/**
 * Тонкая голубая линия по верхнему краю элемента.
 */
private fun DrawScope.drawTopLine() {
    // The stroke is centred on y = 0, so half of its width falls above the element's top edge.
    drawLine(
        color = cyberBlue,
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx()
    )
}

/**
 * Дописывает эмодзи в конец текста поля ввода и закрывает панель эмодзи.
 */
private fun insertEmoji(
    emoji: String,
    textValue: MutableState<TextFieldValue>,
    showEmojiPicker: MutableState<Boolean>
) {
    // The emoji is always appended after the whole text, not at the cursor. The new value keeps no
    // selection or composition from the old one.
    textValue.value = TextFieldValue(
        text = textValue.value.text + emoji
    )
    // The picker closes after each insert, so each opening adds one emoji.
    showEmojiPicker.value = false
}
