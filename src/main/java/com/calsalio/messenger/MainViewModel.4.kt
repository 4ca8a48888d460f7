package com.calsalio.messenger

import data.AppDatabase
import data.Contact
import data.MessageEntity
import data.MessengerDao
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.GlobalState
import network.NetworkClient

class MainViewModel {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other launches in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val dao: MessengerDao = AppDatabase.getDatabase().dao()

    // Connection Service
    val network: NetworkClient = NetworkClient()

    private var typingClearJob: Job? = null

    private fun startSearchMonitor() {
        scope.launch {
            NetworkClient.searchResult.collect { searchResultCollector(this@MainViewModel) }
        }
    }

    private fun passwordChangeMonitor() {
        scope.launch {
            NetworkClient.passwordChangeResult.collect {
                passwordChangeResultCollector(this@MainViewModel)
            }
        }
    }

    // Message Limits for Pagination
    private val _messageLimit = MutableStateFlow(20)

    fun setActiveChat(chatId: String) {
        typingStatusText = null
        typingClearJob?.cancel()
        if (chatId.isEmpty()) {
            GlobalState.currentOpenChatId.value = ""
            return
        }
        // Reopening the chat already open returns here, so its messages are not reloaded, though
        // typing state was already cleared above.
        if (GlobalState.currentOpenChatId.value == chatId) return
        GlobalState.currentOpenChatId.value = chatId

        scope.launch {
            val contactSnapshot: Contact? = withContext(Dispatchers.IO) { loadContact(chatId) }
            val unreadCount = contactSnapshot?.unreadCount ?: 0

            // Limit set: unread + buffer
            if (unreadCount > 0) {
                // The limit covers every unread message plus 15 older ones for context, so 30
                // unread gives 45.
                _messageLimit.value = unreadCount + 15
            } else {
                // With nothing unread the limit is only raised to 20, never lowered, so a larger
                // limit from earlier paging stays.
                if (_messageLimit.value < 20) _messageLimit.value = 20
            }

            // Group chats load group info and skip message loading and the online check.
            if (contactSnapshot?.isGroup == true) {
                network.loadGroupInfo(chatId)
            } else {
                withContext(Dispatchers.IO) { loadChatMessages(chatId) }
                network.checkUserOnline(chatId)
            }
        }
    }
    fun getContactFlow(login: String): Flow<Contact> = dao.getContactFlow(login)

    // UI Actions
    fun loadMoreMessages() {
        _messageLimit.value += 20
        GlobalState.currentOpenChatId.value.takeIf { it.isNotEmpty() }?.let { cid ->
            network.requestChatSyncBack(cid)
        }
    }

    suspend fun searchMessagesInChat(chatId: String, query: String): List<MessageEntity> {
        return withContext(Dispatchers.IO) {
            dao.searchMessagesInChat(chatId, query)
        }
    }

    fun jumpToMessage(msgServerId: Long, msgLocalId: Long?) { scope.launch { jumpToMessageBody(msgServerId, this@MainViewModel, msgLocalId) } }

    fun markChatSeenProgress(msg: MessageEntity) { scope.launch(Dispatchers.IO) { markChatSeenBody(msg, this@MainViewModel) } }

    fun markChatAsRead(targetLogin: String) {
        scope.launch(Dispatchers.IO) {
            // The last message is fetched before the seen flags change, and only one with a
            // positive serverId is reported as read.
            val lastMsg = dao.getLastMessage(targetLogin)
            dao.markAllMessagesSeen(targetLogin)
            dao.markAsRead(targetLogin)
            if (lastMsg != null && lastMsg.serverId > 0) {
                network.markRead(lastMsg.serverId, targetLogin)
            }
        }
    }

    fun sendMessage(target: String, textRaw: String) {
        val text = textRaw.trim()
        if (text.isEmpty()) return

        // The timestamp is taken once, so the stored message and the contact preview carry the
        // same time.
        val ts = System.currentTimeMillis()
        scope.launch {
            val msg = MessageEntity(
                serverId = 0L,
                sender = "Me",
                receiver = target,
                text = text,
                timestamp = ts,
                senderNick = currentNickname,
                status = 0,
                isMe = true // marks the message as sent by us
            )
            // The message is saved locally, with serverId 0 and status 0, before it is handed to
            // the network.
            dao.insertMessageAndSetId(msg)
            updateContactPreview(target, "Вы: $text", ts)
            network.sendMessage(msg)
        }
    }

    fun sendComplexMessage(target: String, text: String?, files: List<File>, replyTo: MessageEntity? = null) {
        scope.launch(Dispatchers.IO) { sendComplexMessageBody(files, replyTo, text, this@MainViewModel, target) }
    }
}
