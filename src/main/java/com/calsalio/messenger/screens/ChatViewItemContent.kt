/*
 * Draws one chat message row: a MessageBubble inside a Box whose background fades to a faint
 * cyberBlue tint when this row's serverId matches highlightedMsgId. The row works out the edited
 * flag and the reaction chips from the maps passed in. Each bubble callback comes from a helper
 * call, and most are wrapped in remember so the same lambda is reused across recompositions until
 * its keys change. The MutableState holders carry the highlight, scroll target, selected message
 * and open sheets back to the caller.
 */
package com.calsalio.messenger.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.components.MessageBubble

import data.MessageEntity
import data.MessageReaction
import data.ReactionChip

/**
 * One row of the message list (messageListContent's messageItemContent): the bubble on a tint that
 * marks the jump target.
 */
@Composable
internal fun LazyItemScope.messageItemContent(
    msg: MessageEntity,
    index: Int,
    messages: List<MessageEntity>,
    highlightedMsgId: MutableState<Long?>,
    viewModel: MainViewModel,
    isChannel: Boolean,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    reactionsByTarget: Map<Long, List<MessageReaction>>,
    editedIds: Set<Long>,
    msgForAction: MutableState<MessageEntity?>,
    showReactionPicker: MutableState<Boolean>,
    mediaViewer: MutableState<Pair<Long, Int>?>,
    pendingScrollTargetId: MutableState<Long?>,
    nickMenuLogin: MutableState<String?>,
    nickMenuNickname: MutableState<String?>,
    showActionSheet: MutableState<Boolean>,
    replyingTo: MutableState<MessageEntity?>,
) {
    run {
        // Only the row whose serverId equals highlightedMsgId gets the tint; a null highlight
        // matches no row.
        val targetColor = if (msg.serverId == highlightedMsgId.value) cyberBlue.copy(alpha = 0.15f) else androidx.compose.ui.graphics.Color.Transparent
        // Fades toward the target colour over 500 ms, so the tint appears and clears gradually.
        val animColor by animateColorAsState(targetColor, animationSpec = tween(500), label = "hl")
        Box(Modifier.background(animColor)) {
            // A row counts as edited only with a positive serverId. Reactions are grouped by emoji
            // into chips, each holding its group size and whether any sender is "Me". For example,
            // three of one emoji, one of them from "Me", make a single chip with count 3 and true.
            MessageBubble(
                msg = msg,
                viewModel = viewModel,
                isChannel = isChannel,
                isEdited = msg.serverId > 0 && msg.serverId in editedIds,
                reactions = (reactionsByTarget[msg.serverId] ?: emptyList())
                    .groupBy { it.emoji }
                    .map { (emoji, list) -> ReactionChip(emoji, list.size, list.any { it.sender == "Me" }) }
                    .sortedWith(ReactionCountDescending()),
                onReactionClick = remember(isGuest, isBanned, blockedPeer, msg, viewModel) {
                    // Keyed on the guest, ban and block flags, so the click handler is rebuilt
                    // whenever a restriction changes.
                    reactToMessageAction(viewModel, msg, isGuest, isBanned, blockedPeer)
                },
                onReactionLongClick = remember(isGuest, isBanned, blockedPeer, msg) {
                    reactionPickerOpener(isGuest, isBanned, blockedPeer, msgForAction, showReactionPicker, msg)
                },
                onMediaClick = mediaViewerOpener(viewModel, mediaViewer),
                onReplyClick = remember(viewModel) {
                    // Keyed only on viewModel, so the same handler is kept for every message in
                    // this row.
                    jumpToReplyHandler(viewModel, pendingScrollTargetId, highlightedMsgId)
                },
                onNickMenuClick = remember {
                    // remember has no keys, so this callback is created once and kept while the
                    // row stays composed.
                    nickMenuUpdater(nickMenuLogin, nickMenuNickname)
                },
                onMentionClick = remember(viewModel, msg) {
                    openChatFromNickCallback(viewModel, msg)
                },
                onMoreClick = remember(msg) {
                    // Keyed on msg, so the action sheet and reply target always refer to the
                    // message currently shown.
                    actionSheetOpener(msg, msgForAction, showActionSheet)
                },
                onReplyRef = remember(msg) {
                    replyTargetSetter(msg, replyingTo)
                }
            )
        }
    }
}
