/*
 * Turns each incoming typing notice into a status line for the chat that is open right now. It
 * reads the open chat id and the user's own login from GlobalState. It writes the text to
 * viewModel.typingStatusText. The timer that clears the text lives in viewModel.typingClearJob,
 * which every notice shares, so each notice cancels and replaces the last one.
 */
package com.calsalio.messenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import network.GlobalState
import network.TypingNotice

// Shows typing status for the currently open chat and clears it after a timeout.
class TypingNoticeCollector(
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<TypingNotice> {
    override suspend fun emit(notice: TypingNotice) {
        val currentChat = GlobalState.currentOpenChatId.value
        // With no chat open there is nothing to match the notice against, so it is dropped.
        if (currentChat.isEmpty()) return
        val isForCurrentChat: Boolean
        val senderName: String

        if (notice.isGroup) {
            // Group notices match on the group id in target, and the user's own login is skipped
            // so their own typing is never shown back to them.
            isForCurrentChat = notice.target == currentChat && notice.login != GlobalState.myLogin
            senderName = notice.nickname.ifEmpty { notice.login.ifEmpty { "Пользователь" } }
        } else {
            // A direct chat's id is the other user's login, so the sender must be the open chat;
            // no name prefix is needed.
            isForCurrentChat = notice.login == currentChat
            senderName = ""
        }

        if (isForCurrentChat) {
            // A real message means typing has ended, so the status is cleared at once and the
            // pending timer is cancelled.
            if (notice.isMessage) {
                viewModel.typingStatusText = null
                viewModel.typingClearJob?.cancel()
            } else {
                val actionText = when (notice.action) {
                    "voice" -> "записывает голосовое..."
                    "video" -> "записывает видео..."
                    else    -> "печатает..."
                }
                viewModel.typingStatusText = if (notice.isGroup) "$senderName $actionText" else actionText
                // The old timer is cancelled first so it cannot clear a newer status early; each
                // notice restarts the full 10000 ms window.
                viewModel.typingClearJob?.cancel()
                viewModel.typingClearJob = scope.launch {
                    delay(10000)
                    viewModel.typingStatusText = null
                }
            }
        }
    }
}
