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

internal class ChatViewItemContent(
    private val items: List<Any?>,
    private val highlightedMsgId: MutableState<Long?>,
    private val viewModel: MainViewModel,
    private val isChannel: Boolean,
    private val isGuest: Boolean,
    private val isBanned: Boolean,
    private val blockedPeer: Boolean,
    private val reactionsByTarget: Map<Long, List<MessageReaction>>,
    private val msgForAction: MutableState<MessageEntity?>,
    private val showReactionPicker: MutableState<Boolean>,
    private val mediaViewer: MutableState<data.MediaAttachment?>,
    private val pendingScrollTargetId: MutableState<Long?>,
    private val nickMenuLogin: MutableState<String?>,
    private val nickMenuNickname: MutableState<String?>,
    private val showActionSheet: MutableState<Boolean>,
    private val replyingTo: MutableState<MessageEntity?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        run {
            // The cast assumes every index this lambda is handed holds a MessageEntity; a null or
            // any other type throws ClassCastException, so callers must route non-message rows
            // elsewhere.
            val msg = items[index] as MessageEntity
        // Only the row whose serverId equals highlightedMsgId gets the tint; a null highlight
        // matches no row unless a message also has a null serverId.
        val targetColor = if (msg.serverId == highlightedMsgId.value) cyberBlue.copy(alpha = 0.15f) else androidx.compose.ui.graphics.Color.Transparent
        // The tint fades in and out over 500 ms, so clearing highlightedMsgId fades the row back
        // to transparent rather than cutting it off.
        val animColor by animateColorAsState(targetColor, animationSpec = tween(500), label = "hl")
        Box(Modifier.background(animColor)) {
            MessageBubble(
                msg = msg,
                viewModel = viewModel,
                isGroup = isChannel,
                reactions = (reactionsByTarget[msg.serverId] ?: emptyList())
                    .groupBy { it.emoji }
                    .map { (emoji, list) -> ReactionChip(emoji, list.size, list.any { it.sender == "Me" }) }
                    .sortedWith(ReactionChipComparator()),
                onReactionClick = remember(isGuest, isBanned, blockedPeer, msg, viewModel) {
                    ChatViewMessageHandler1(isGuest, isBanned, blockedPeer, msg, viewModel)
                },
                onReactionLongClick = remember(isGuest, isBanned, blockedPeer, msg) {
                    ChatViewMessageHandler2(msg, isGuest, isBanned, blockedPeer, msgForAction, showReactionPicker)
                },
                onMediaClick = remember(viewModel) {
                    ChatViewMessageHandler3(viewModel, mediaViewer)
                },
                onReplyClick = remember(viewModel) {
                    ChatViewMessageHandler4(viewModel, pendingScrollTargetId, highlightedMsgId)
                },
                onNickMenuClick = remember {
                    ChatViewMessageHandler5(nickMenuLogin, nickMenuNickname)
                },
                onReactionChipClick = remember(viewModel, msg) {
                    ChatViewMessageHandler6(viewModel, msg)
                },
                onMoreClick = remember(msg) {
                    ChatViewMessageHandler7(msg, msgForAction, showActionSheet)
                },
                onReplyRef = remember(msg) {
                    ChatViewMessageHandler8(msg, replyingTo)
                }
            )
        }
        }
    }
}
