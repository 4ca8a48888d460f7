/*
 * Holds the messenger's screen state as Compose-observable fields and StateFlows, and turns UI
 * actions into local database writes followed by NetworkClient calls. Property initializers and
 * both init blocks run in source order: the first starts the network client and call handler, and
 * the second launches collectors of NetworkClient's shared event flows, which write back into the
 * fields. Flows such as uiTabs and activeChatMessages are built after those collectors. Audio
 * playback, video playback and recording stop one another before starting. onCleanup must run
 * last, because it cancels the scope that every launched job and collector uses.
 */
package com.calsalio.messenger

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.calsalio.messenger.components.AudioPlayer
import com.calsalio.messenger.components.AudioRecorder
import com.calsalio.messenger.managers.VideoManager
import data.AppDatabase
import data.Contact
import data.MessageEntity
import data.MessageReaction
import data.MessengerDao
import data.TabMember
import data.UserTab
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import network.GlobalState
import network.GroupMemberInfo
import network.NetworkClient
import network.ToneManager
import utils.PayloadHelper
import utils.Prefs
import utils.RecommendationItem
import utils.SearchHit
import utils.StorageManager
import utils.performAutoCleanup

/**
 * The opt-in is required by the transformLatest calls used for contacts and activeChatMessages.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. Launches that name no
     * dispatcher run on Default, and onCleanup cancels everything started here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Fetched once at construction. After AppDatabase.recreate the view model does not rebind this
     * reference; it raises replaceViewModelRequested instead.
     */
    val dao: MessengerDao = AppDatabase.getDatabase().dao()

    val network: NetworkClient
    val callHandler: CallHandler

    init {
        // Registers this client as the active service before start(). onCleanup unregisters it
        // only if it is still the registered one.
        network = NetworkClient(scope).apply {
            NetworkClient.setActiveService(this)
            start()
        }
        // Shares the view model's scope, so call work stops when onCleanup cancels it.
        callHandler = CallHandler(scope).apply {
            startCallThread()
        }
    }

    /**
     * Seeded from stored auth. Only logout sets it here; anything else that sets it lives outside
     * this class.
     */
    var isLoggedIn by mutableStateOf(Prefs.hasAuth())
    var loginError by mutableStateOf<String?>(null)
    var registerError by mutableStateOf<String?>(null)
    /**
     * This class sets it to "Connecting" on login and register. ConnectionStatusCollector updates
     * it afterwards.
     */
    var connectionStatus by mutableStateOf("Offline")

    /**
     * openChatOrSearch sets it to the normalized login when a local contact exists, and logout
     * clears it.
     */
    var pendingChatTarget by mutableStateOf<String?>(null)
    
    /**
     * Holds interim status text as well as errors: "Соединение..." while checking and "Поиск..."
     * during a navigation search.
     */
    var addContactError by mutableStateOf<String?>(null)
    var contactAddedSuccess by mutableStateOf(false)
    var passwordChangeStatus by mutableStateOf<String?>(null)
    /**
     * Raised after the database is recreated for a different account, once the IO work has
     * finished.
     */
    var replaceViewModelRequested by mutableStateOf(false)
    /**
     * A null PIN means private mode is off, and isPrivateModeEnabled reads exactly that.
     */
    var privateModePin by mutableStateOf(Prefs.getString("private_pin"))

    val isPrivateModeEnabled: Boolean
        get() = privateModePin != null

    /**
     * openChatOrSearch parks an unknown login here when private mode is on and the PIN was not
     * bypassed.
     */
    var pendingPrivateSearchTarget by mutableStateOf<String?>(null)

    /**
     * Number of newest messages the open chat loads. It starts at 20, grows by 20 per
     * loadMoreMessages, and setActiveChat can raise it. Every change restarts activeChatMessages.
     */
    internal val messageLimit = MutableStateFlow(20)
    /**
     * Has no replay, so any value emitted while nothing collects is dropped.
     */
    val scrollTargetIndex = MutableSharedFlow<Int>()

    var typingStatusText by mutableStateOf<String?>(null)

    internal var typingClearJob: Job? = null
    /**
     * Starts at 0, so the first notifyTyping call always passes the four-second check.
     */
    private var lastTypingSentTime = 0L

    /**
     * openChatOrSearch sets it just before checkUser. checkAndAddContact never sets it, so it
     * tells the two lookups apart.
     */
    var isAutoNavigationSearch = false

    /**
     * Invite server id carried from openChatOrSearch into its async lookup and on to checkUser.
     * Zero means no invite.
     */
    var pendingInviteSrvId = 0L

    val storageManager = StorageManager(dao, scope)
    
    /**
     * Each new value seen by snapshotFlow cancels the previous login's contact transform.
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief UI restart does not requery. Until the first emission the value is empty.
     */
    val contacts: StateFlow<List<Contact>> =
        snapshotFlow { GlobalState.myLogin }
            .transformLatest { myLogin -> ContactsFlatMapLatest(this@MainViewModel).transform(this, myLogin) }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Filled by GroupMembersCollector for the group whose info setActiveChat requested.
     */
    var groupMembers by mutableStateOf<List<GroupMemberInfo>>(emptyList())
    var groupActionResult by mutableStateOf<String?>(null)
    var toastMessage by mutableStateOf<String?>(null)
    var accessDeniedMessage by mutableStateOf<String?>(null)
    /**
     * Kept so that a newer toast cancels the older three-second clear and is not wiped early.
     */
    private var toastClearJob: Job? = null

    /**
     * Defaults to true when the preference was never saved. saveSettings updates both the field
     * and the preference.
     */
    var settingsSoundEnabled by mutableStateOf(Prefs.getBoolean("notif_sound_enabled", true))
    private val notificationTone = ToneManager()

    /**
     * Local id of the message whose voice clip is playing, or null. stopAudio resets this and the
     * four fields that follow.
     */
    var currentPlayingMsgId by mutableStateOf<Long?>(null)
    var currentPlayingFileName by mutableStateOf<String?>(null)
    var playerProgress by mutableStateOf(0f)
    var playerCurrentTime by mutableStateOf(0L)
    var playerTotalDuration by mutableStateOf(0L)
    private var audioPlayer: AudioPlayer? = null
    private var playerTimerJob: Job? = null

    /**
     * Lazy, so the first use creates it, even if that use is stopCurrent in playVoice or
     * onCleanup. Starting a video stops voice playback.
     */
    val videoManager by lazy {
        VideoManager(onVideoStarted = { stopAudio() })
    }

    /**
     * isRecording also ends the duration timer loop in startRecording once it turns false.
     */
    var isRecording by mutableStateOf(false)
    var recordingDuration by mutableStateOf(0L)
    private var audioRecorder: AudioRecorder? = null
    /**
     * Set when recording starts and cleared by stopRecording after its result is picked.
     */
    private var currentRecordFile: File? = null
    private var recordTimerJob: Job? = null

    /**
     * The sync fields are written by the sync collectors started in startSyncMonitor.
     */
    var isSyncing by mutableStateOf(false)
    var syncTotalCount by mutableStateOf(0L)
    var syncCurrentProgress by mutableStateOf(0L)
    var syncDisplayProgress by mutableStateOf(0f)
    internal var syncIndefinite = false
    internal var syncDecelJob: Job? = null

    var recommendations by mutableStateOf<List<RecommendationItem>>(emptyList())
    var isLoadingRecommendations by mutableStateOf(false)
    var searchResults by mutableStateOf<List<SearchHit>>(emptyList())
    var searchTotalCount by mutableStateOf(0)
    var isSearching by mutableStateOf(false)
    var searchError by mutableStateOf<String?>(null)

    /**
     * One tab as shown in the UI, with the contacts it groups. totalUnread defaults to 0.
     */
    data class TabUiModel(
        val id: Long,
        val name: String,
        val contacts: List<Contact>,
        val totalUnread: Int = 0
    )

    /**
     * Stops video and audio before disconnecting. The identity check leaves a newer view model's
     * registered client alone. scope.cancel comes last so the steps above are not interrupted, and
     * after it no collector or launched job of this instance keeps running.
     */
    fun onCleanup() {
        videoManager.stopCurrent()
        stopAudio()
        network.disconnect()
        network.callManager.cleanup()
        if (NetworkClient.activeService === network) {
            NetworkClient.activeService = null
        }
        scope.cancel()
    }

    /**
     * Runs until the scope is cancelled. startSyncMonitor also collects connectionState, and each
     * collect is an independent subscription.
     */
    private fun startStatusMonitor() {
        scope.launch { NetworkClient.connectionState.collect(ConnectionStatusCollector(this@MainViewModel)) }
    }

    private fun startSyncMonitor() {
        // SyncCountCollector also receives the scope so it can start jobs of its own there.
        scope.launch { NetworkClient.syncEvent.collect(SyncCountCollector(this@MainViewModel, scope)) }
        scope.launch { NetworkClient.syncProgressEvent.collect(SyncProgressCollector(this@MainViewModel)) }
        scope.launch { NetworkClient.connectionState.collect(SyncOnlineCollector(this@MainViewModel)) }
    }

    private fun startTypingMonitor() {
        // The collector gets the scope so it can schedule the clearing of typingStatusText.
        scope.launch { NetworkClient.typingEvent.collect(TypingNoticeCollector(this@MainViewModel, scope)) }
    }

    private fun startUserCheckMonitor() {
        scope.launch { NetworkClient.userCheckResult.collect(UserCheckCollector(this@MainViewModel)) }
    }

    private fun startGroupMonitor() {
        // Each of these group-related event streams gets its own coroutine, so a slow collector
        // does not hold up the others.
        scope.launch { NetworkClient.groupMembersResult.collect(GroupMembersCollector(this@MainViewModel)) }
        scope.launch { NetworkClient.userRoleResult.collect(GroupRoleCollector(this@MainViewModel)) }
        scope.launch { NetworkClient.groupActionStatus.collect(GroupActionResultCollector(this@MainViewModel)) }
        scope.launch { NetworkClient.groupDeletedEvent.collect(GroupDeletedCollector(this@MainViewModel)) }
        scope.launch { NetworkClient.groupRemovedEvent.collect(GroupRemovedCollector(this@MainViewModel)) }
        scope.launch { NetworkClient.toastEvent.collect(ToastCollector(this@MainViewModel)) }
        scope.launch { NetworkClient.accessDeniedEvent.collect(AccessDeniedCollector(this@MainViewModel)) }
        // Join denials and ban proposals carry no state of their own and are shown only as
        // prefixed toasts.
        scope.launch { NetworkClient.joinDeniedEvent.collect { showToast("❌ $it") } }
        scope.launch { NetworkClient.proposeBanToast.collect { showToast("📣 $it") } }
    }

    // Shows the message and clears it after three seconds, replacing any pending clear.
    fun showToast(msg: String) {
        // Cancelling first means only the newest message's timer can clear the field.
        toastClearJob?.cancel()
        toastMessage = msg
        toastClearJob = scope.launch {
            delay(3000)
            toastMessage = null
        }
    }

    // A message that asks for a notification beeps while the sound setting is on.
    private fun startNotificationMonitor() {
        scope.launch { NetworkClient.incomingMessageEvent.collect { if (settingsSoundEnabled) notificationTone.playNotificationTone(scope) } }
    }

    private fun startRecommendationsMonitor() {
        // Results land in recommendations; loadRecommendations only starts the request.
        scope.launch { NetworkClient.recommendationsResult.collect(RecommendationsCollector(this@MainViewModel)) }
    }

    private fun startSearchMonitor() {
        scope.launch {
            NetworkClient.searchResult.collect(SearchResultCollector(this@MainViewModel))
        }
    }

    private fun startPasswordChangeMonitor() {
        scope.launch {
            NetworkClient.passwordChangeResult.collect(PasswordChangeCollector(this@MainViewModel))
        }
    }

    init {
        // Start the background monitors before the tab and message flows are built
        startStatusMonitor()
        startGroupMonitor()
        startNotificationMonitor()
        startTypingMonitor()
        startSyncMonitor()
        startUserCheckMonitor()
        startRecommendationsMonitor()
        startSearchMonitor()
        startPasswordChangeMonitor()
        // Without stored auth no reconnect starts, and the client waits until connectAndLogin or
        // register enables it.
        if (Prefs.hasAuth()) {
            network.enableReconnect()
        }
    }

    /**
     * Re-emits whenever contacts, tabs or tab membership change. GlobalState.myLogin is read once,
     * when this property initializes, unlike contacts, which follows it through snapshotFlow.
     */
    val uiTabs: StateFlow<List<TabUiModel>> = combine(
        dao.getAllContacts(GlobalState.myLogin),
        dao.getAllTabs(),
        dao.getAllTabMembers()
    ) { allContacts, allTabs, allMembers -> buildUiTabs(allContacts, allTabs, allMembers)
    }.stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The fully qualified name calls the top-level ignoreContacts function rather than this
     * property of the same name.
     */
    val ignoreContacts: StateFlow<List<Contact>> = combine(
        dao.getAllContacts(GlobalState.myLogin),
        dao.getAllTabs(),
        dao.getAllTabMembers()
    ) { allContacts, allTabs, allMembers -> com.calsalio.messenger.ignoreContacts(allContacts, allTabs, allMembers)
    }.stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Logins from the ignored-by table, kept hot for five seconds after the last subscriber.
     */
    val ignoredByLogins: StateFlow<List<String>> = dao.observeIgnoredBy()
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    val privateWallLogins: StateFlow<List<String>> = dao.observePrivateWall()
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Changing the open chat or the limit restarts the query, and the old one is cancelled. With
     * no chat open the list is empty.
     */
    val activeChatMessages: StateFlow<List<MessageEntity>> = combine(
        GlobalState.currentOpenChatId,
        messageLimit
    ) { chatId, limit -> chatIdWithLimit(chatId, limit) }
        .transformLatest { params -> with(LimitedMessagesTransform(this@MainViewModel)) { transform(params) } }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ─── Chat ───
    fun setActiveChat(chatId: String) {
        // Cleared before any early return, so the previous chat's typing notice never shows in the
        // next chat.
        typingStatusText = null
        typingClearJob?.cancel()
        // An empty id closes the chat and leaves messageLimit as it is.
        if (chatId.isEmpty()) {
            GlobalState.currentOpenChatId.value = ""
            return
        }
        // Reopening the chat that is already open changes nothing: no limit reset and no status
        // request.
        if (GlobalState.currentOpenChatId.value == chatId) return
        GlobalState.currentOpenChatId.value = chatId

        scope.launch {
            // The contact row is read on IO. A missing contact counts as zero unread and as a
            // non-group chat.
            val contactSnapshot: Contact? = withContext(Dispatchers.IO) { ActiveChatContactLookup(this@MainViewModel, chatId).execute() }
            val unreadCount = contactSnapshot?.unreadCount ?: 0

            // Limit set: unread + buffer
            if (unreadCount > 0) {
                // For example, 30 unread messages give a limit of 45, so all unread messages plus
                // 15 older ones load.
                messageLimit.value = unreadCount + 15
            } else {
                // The limit is only raised to 20, never lowered. A limit of 60 from earlier paging
                // stays 60.
                if (messageLimit.value < 20) messageLimit.value = 20
            }

            // Groups fetch member info. Direct chats are first marked offline locally and then
            // asked for a live online check.
            if (contactSnapshot?.isGroup == true) {
                network.loadGroupInfo(chatId)
            } else {
                withContext(Dispatchers.IO) { SetContactOffline(this@MainViewModel, chatId).execute() }
                network.checkUserOnline(chatId)
            }
        }
    }
    fun getContactFlow(login: String): Flow<Contact?> = dao.getContactFlow(login)

    // UI Actions
    fun loadMoreMessages() {
        // Raises the local window by 20 and, when a chat is open, also asks the server for older
        // history of that chat.
        messageLimit.value += 20
        GlobalState.currentOpenChatId.value.takeIf { it.isNotEmpty() }?.let { cid ->
            network.requestChatSyncBack(cid)
        }
    }

    suspend fun searchMessagesInChat(chatId: String, query: String): List<MessageEntity> {
        return withContext(Dispatchers.IO) {
            dao.searchMessagesInChat(chatId, query)
        }
    }

    /**
     * Runs jumpToMessageBody on Default. msgLocalId may be null when only the server id is known.
     */
    fun jumpToMessage(msgServerId: Long, msgLocalId: Long?) { scope.launch { jumpToMessageBody(msgServerId, msgLocalId) } }

    fun markChatSeenProgress(msg: MessageEntity) { scope.launch(Dispatchers.IO) { MarkChatSeenProgress(this@MainViewModel, msg).execute() } }

    /**
     * The last message is read before the rows are marked seen. A read receipt goes to the server
     * only when that message has a server id above zero.
     */
    fun markChatAsRead(targetLogin: String) {
        scope.launch(Dispatchers.IO) {
            val lastMsg = dao.getLastMessage(targetLogin)
            dao.markAllMessagesSeen(targetLogin)
            dao.markAsRead(targetLogin)
            if (lastMsg != null && lastMsg.serverId > 0) {
                network.markRead(lastMsg.serverId, targetLogin)
            }
        }
    }

    fun sendMessage(target: String, textRaw: String) {
        // Leading and trailing whitespace are dropped, and an all-blank text sends nothing.
        val text = textRaw.trim()
        if (text.isEmpty()) return

        // Captured before the launch, so the message and the preview carry the time of the call.
        val ts = System.currentTimeMillis()
        scope.launch {
            // serverId 0 and status 0 describe a local message that the server has not
            // acknowledged yet.
            val msg = MessageEntity(
                serverId = 0L,
                sender = "Me", // marks the message as sent by us
                chatId = target,
                text = text,
                timestamp = ts,
                nickname = getCurrentNickname(),
                status = 0
            )
            // The row is inserted before the preview update and the network send, so it exists
            // locally whatever the send does.
            dao.insertMessageAndSetId(msg)
            updateContactPreview(target, "Вы: $text", ts)
            network.sendMessage(msg)
        }
    }

    fun sendComplexMessage(target: String, text: String?, files: List<File>, replyTo: MessageEntity? = null) {
        // Runs entirely on IO, and runComplexMessageSend gets the files, reply, text and target.
        scope.launch(Dispatchers.IO) { runComplexMessageSend(files, replyTo, text, target) }
    }

    // ─── Messages, reactions, voice ───
    fun sendVoiceMessage(target: String, file: File) {
        // The file name serves as both the message text and attachPath, and the upload sends the
        // same name.
        val timestamp = System.currentTimeMillis()
        val fName = file.name

        scope.launch(Dispatchers.IO) {
            val entity = MessageEntity(chatId = target, sender = "Me", nickname = getCurrentNickname(), text = fName, timestamp = timestamp, status = 0, msgType = "voice", attachPath = fName)
            // The local row id returned here goes to sendFile, tying the upload to this row.
            val localId = dao.insertMessage(entity)

            // Обновляем превью контакта
            val previewText = utils.MessagePreviewHelper.generate("voice", fName, true, "", false)
            updateContactPreview(target, previewText, timestamp)

            network.sendFile(target, file, fName, "voice", localId)
        }
    }
    fun sendVoiceMessageEx(file: File, targetLogin: String, replyTo: MessageEntity? = null) {
        // A voice reply goes through the complex-message path as a one-file list, because
        // sendVoiceMessage has no reply field.
        if (replyTo != null) {
            sendComplexMessage(targetLogin, null, listOf(file), replyTo)
        } else {
            sendVoiceMessage(targetLogin, file)
        }
    }

    fun forwardMessage(originalMsg: MessageEntity, targetLogins: List<String>) {
        // The forward, edit and delete wrappers move their work to IO and return at once.
        scope.launch(Dispatchers.IO) {
            forwardMessageJob(originalMsg, targetLogins)
        }
    }

    fun editMessage(originalMsg: MessageEntity, newText: String) {
        scope.launch(Dispatchers.IO) {
            editMessageJob(newText, originalMsg)
        }
    }

    // Удаление
    fun deleteMessage(originalMsg: MessageEntity, forEveryone: Boolean) {
        scope.launch(Dispatchers.IO) {
            deleteMessageJob(originalMsg, forEveryone)
        }
    }

    // --- REACTIONS ---
    /**
     * Реакция на сообщение.
     * Переключение делается локально сразу, а синхронизация идёт через скрытое системное сообщение.
     */
    fun reactToMessage(originalMsg: MessageEntity, emoji: String) {
        // Реакции доступны только на реальные сообщения (с сервер-ID).
        if (originalMsg.serverId <= 0) return
        // Не позволяем реагировать на системные/звонковые сообщения.
        if (originalMsg.msgType == "system" || originalMsg.msgType == "call") return
        // Только разрешённые эмодзи.
        if (!utils.ReactionEmojis.isAllowed(emoji)) return

        // Runs on IO after the guards, so a rejected reaction touches neither the database nor the
        // network.
        scope.launch(Dispatchers.IO) {
            val targetId = originalMsg.serverId
            val chatId = originalMsg.chatId
            // "Me" is the same sender marker that outgoing messages use.
            val me = "Me"

            // 1) Мгновенно обновляем UI (локальная реакция)
            val current = dao.getReaction(targetId, me)
            // An empty emoji clears the reaction. Repeating the current emoji toggles it off, and
            // a different emoji replaces it. With current X, tapping X stores "" and tapping Y
            // stores Y.
            val newEmoji = when {
                emoji.isEmpty() -> ""
                current?.emoji == emoji -> ""
                else -> emoji
            }
            // Event id 0 marks the local application. rebuildReactionsCacheIfEmpty passes the
            // command row's server id instead.
            dao.applyReactionEvent(targetId, chatId, me, newEmoji, 0L)

            // 2) Через сервер ретранслируем скрытое «системное» сообщение с типом reaction.
            val payload = utils.ReactionPayload(targetId, newEmoji)
            // The reaction travels as a hidden system row in the same chat. It is stored locally
            // like any message, and that stored row is what rebuildReactionsCacheIfEmpty replays
            // later.
            val cmdMsg = MessageEntity(
                chatId = chatId,
                sender = me,
                nickname = "System",
                text = utils.ActionHelper.reactionToJson(payload),
                timestamp = System.currentTimeMillis(),
                status = 0,
                msgType = "reaction",
                isSystem = true
            )
            dao.insertMessageAndSetId(cmdMsg)
            network.sendMessage(cmdMsg)
        }
    }

    /** Поток реакций для chatId (обновляется при изменении таблицы). */
    fun observeReactionsForChat(chatId: String): Flow<List<MessageReaction>> =
        dao.observeReactionsForChat(chatId)

    /** Server ids of the chat's edited messages (their edit command rows). */
    fun observeEditedIds(chatId: String): Flow<List<Long>> = dao.observeEditedIds(chatId)

    /**
     * Однократное «согревание» кэша реакций из скрытых system-сообщений,
     * если кэш пуст.
     */
    suspend fun rebuildReactionsCacheIfEmpty() {
        // Any cached reaction at all skips the rebuild, so this runs only on an empty cache.
        if (dao.countReactions() > 0) return
        val events = dao.getAllReactionSystemMessages()
        for (m in events) {
            // Rows whose text does not parse are skipped, as are targets with a non-positive id.
            val reaction = utils.ActionHelper.reactionFromJson(m.text) ?: continue
            if (reaction.targetId > 0) {
                dao.applyReactionEvent(reaction.targetId, m.chatId, m.sender, reaction.emoji, m.serverId)
            }
        }
    }

    // --- VOICE INTERACTION FUNCTIONS ---

    fun startRecording(currentTarget: String) {
        // Voice playback stops first and any earlier duration timer is cancelled, so only one
        // timer writes recordingDuration.
        try {
            stopAudio() // Остановить проигрывание
            recordTimerJob?.cancel()

            // Named by the current time in milliseconds inside the uploads directory.
            val name = "voice_${System.currentTimeMillis()}.m4a"
            val file = File(GlobalState.uploadsDir, name)
            currentRecordFile = file

            val recorder = AudioRecorder()
            recorder.start(file)
            audioRecorder = recorder

            isRecording = true
            recordingDuration = 0L

            // Samples the elapsed time every 100 ms for as long as the job is active and
            // isRecording stays true.
            recordTimerJob = scope.launch {
                val start = System.currentTimeMillis()
                while (isActive && isRecording) {
                    recordingDuration = System.currentTimeMillis() - start
                    delay(100)
                }
            }
        } catch (e: Exception) {
            // If the recorder fails to start, the UI returns to the non-recording state.
            e.printStackTrace()
            isRecording = false
        }
    }

    fun stopRecording(): File? {
        // The timer is cancelled before anything else so recordingDuration stops changing. A call
        // with no recording in progress returns null.
        recordTimerJob?.cancel()
        recordTimerJob = null
        if (!isRecording) return null
        try {
            audioRecorder?.stop()
            audioRecorder = null
        } catch (e: Exception) {}
        isRecording = false

        val file = currentRecordFile
        val duration = recordingDuration

        // Check if file exists and is long enough (> 0.5s)
        val result = if (file != null && file.exists() && duration > 500) file else null
        currentRecordFile = null
        recordingDuration = 0L
        return result
    }

    fun retryFailedDownload(msg: MessageEntity) {
        network.retryDownload(msg)
    }

    fun playVoice(msgLocalId: Long, filePath: String) {
        // Убиваем видео, если было (взаимоисключение)
        videoManager.stopCurrent()
        stopAudio() // Стоп предыдущему аудио

        val file = File(filePath)
        if (!file.exists()) return

        try {
            currentPlayingMsgId = msgLocalId
            currentPlayingFileName = file.name

            val player = AudioPlayer(file)
            // The first callback streams progress into the player fields, and the second runs
            // stopAudio when playback completes.
            player.play({ progress, current, total ->
                playerProgress = progress
                playerCurrentTime = current
                playerTotalDuration = total
            }, {
                // On Complete
                stopAudio()
            })
            // Stored only after play() returns. If construction or play throws, stopAudio resets
            // the state instead.
            audioPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
            stopAudio()
        }
    }

    /**
     * Stops the player and resets every playback field to its idle value. Any exception from stop
     * is ignored.
     */
    fun stopAudio() {
        try {
            audioPlayer?.stop()
            audioPlayer = null
        } catch (e: Exception) {}

        currentPlayingMsgId = null
        currentPlayingFileName = null
        playerProgress = 0f
        playerCurrentTime = 0L
        playerTotalDuration = 0L
        playerTimerJob?.cancel()
    }

    // ─── Account, contacts, chats ───
    fun seekAudio(pct: Float) {
        // pct is a fraction of the clip. Progress is set at once rather than waiting for the next
        // player callback.
        audioPlayer?.seek(pct)
        playerProgress = pct
    }

    fun hasAuth(): Boolean = Prefs.hasAuth()

    /**
     * Stores the credentials in NetworkClient's shared fields and clears the registration fields
     * that register sets, so the two paths do not mix.
     */
    fun connectAndLogin(login: String, pass: String) {
        loginError = null
        GlobalState.myLogin = login
        connectionStatus = "Connecting"

        val currentLogin = Prefs.getString("login")
        NetworkClient.auth_login = login
        NetworkClient.auth_pass = pass
        NetworkClient.reg_pass = null
        NetworkClient.reg_birth_year = null

        // Another account is logging in: start over with clean local state
        if (!currentLogin.isNullOrEmpty() && currentLogin != login) {
            network.disconnect()
            Prefs.clear()
            Prefs.putString("login", login)
            Prefs.putString("pass", pass)
            Prefs.putBoolean("auth", true)
            scope.launch {
                withContext(Dispatchers.IO) { AppDatabase.recreate() }
                replaceViewModelRequested = true
            }
        } else {
            scope.launch { network.enableReconnect() }
        }
    }

    /**
     * The mirror of connectAndLogin: reg_pass and the birth year are set and auth_pass is cleared.
     * The nickname is saved before the server answers.
     */
    fun register(login: String, pass: String, nickname: String, birthYear: Int) {
        registerError = null
        GlobalState.myLogin = login
        connectionStatus = "Connecting"
        Prefs.putString("nickname", nickname)
        NetworkClient.lastFailDescription = null
        NetworkClient.auth_login = login
        NetworkClient.reg_pass = pass
        NetworkClient.auth_pass = null
        NetworkClient.reg_birth_year = birthYear
        network.enableReconnect()
    }

    /**
     * Disconnects first and then clears the in-memory session, the credentials in NetworkClient
     * and the stored preferences before wipeAndRecreate.
     */
    fun logout() {
        network.disconnect()
        isLoggedIn = false
        loginError = null
        GlobalState.myLogin = ""
        pendingChatTarget = null
        privateModePin = null
        Prefs.putString("nickname", "")
        NetworkClient.auth_pass = null
        NetworkClient.auth_login = null
        NetworkClient.reg_pass = null
        NetworkClient.reg_birth_year = null
        NetworkClient.clearBirthYearState()
        Prefs.clear(); wipeAndRecreate()
    }

    fun changePassword(newPass: String) {
        // "LOADING" is the waiting marker. PasswordChangeCollector is expected to replace it with
        // the server's answer.
        passwordChangeStatus = "LOADING"
        network.changePassword(newPass)
        // Give up waiting for the server's answer after five seconds
        scope.launch {
            delay(5000)
            // Becomes "TIMEOUT" only if nothing replaced "LOADING" within five seconds.
            if (passwordChangeStatus == "LOADING") passwordChangeStatus = "TIMEOUT"
        }
    }
    fun clearPasswordStatus() { passwordChangeStatus = null }

    fun checkAndAddContact(login: String) {
        addContactError = null
        contactAddedSuccess = false
        // Normalizes the input, so " @Bob " becomes "bob". The self check ignores case, and a
        // blank result quietly does nothing.
        val cleanLogin = login.trim().lowercase().removePrefix("@")
        if (cleanLogin.isBlank()) return
        if (cleanLogin.equals(GlobalState.myLogin, ignoreCase = true)) {
            addContactError = "НЕ ДОБАВЛЯЙ СЕБЯ"
            return
        }
        addContactError = "Соединение..."
        // Any invite left over from openChatOrSearch is dropped, so checkUser here carries none.
        pendingInviteSrvId = 0L
        scope.launch {
            val existing = withContext(Dispatchers.IO) { checkAndAddContactExisting(cleanLogin) }
            // A known contact only sets the message, and only unknown logins reach the server
            // check.
            if (existing != null) addContactError = "УЖЕ ЕСТЬ ТАКОЙ"
            else network.checkUser(cleanLogin)
        }
    }

    fun openChatOrSearch(rawLogin: String, bypassPin: Boolean = false, inviteSrvId: Long = 0L, showSearchToast: Boolean = true) {
        // Uses the same normalization as checkAndAddContact. Your own login or an empty one is
        // ignored.
        val cleanLogin = rawLogin.trim().lowercase().removePrefix("@")
        if (cleanLogin == GlobalState.myLogin || cleanLogin.isEmpty()) return

        // A positive invite id is kept. A zero id with bypassPin keeps any earlier pending invite,
        // so a PIN-confirmed retry still carries it. Otherwise the pending id is reset.
        if (inviteSrvId > 0) {
            pendingInviteSrvId = inviteSrvId
        } else if (!bypassPin) {
            pendingInviteSrvId = 0L
        }

        scope.launch {
            val existing = withContext(Dispatchers.IO) { ExistingContactLookup(this@MainViewModel, cleanLogin).execute() }
            if (existing != null) {
                // Remembers the invite for a group where the user is only a guest or the entry is
                // hidden, so joinGroup can use it later.
                if (existing.isGroup && (existing.role == "guest" || existing.isHidden) && pendingInviteSrvId > 0) {
                    NetworkClient.pendingGroupInvites[cleanLogin] = pendingInviteSrvId
                }
                pendingInviteSrvId = 0L
                pendingChatTarget = cleanLogin
            } else if (isLoggedIn) {
                if (isPrivateModeEnabled && !bypassPin) {
                    // Private mode waits for the PIN. A later call with bypassPin = true performs
                    // the search.
                    pendingPrivateSearchTarget = cleanLogin
                } else {
                    isAutoNavigationSearch = true
                    if (showSearchToast) addContactError = "Поиск..."
                    network.checkUser(cleanLogin, pendingInviteSrvId)
                }
            }
        }
    }

    fun deleteChat(targetLogin: String) {
        scope.launch(Dispatchers.IO) {
            // Order: ask the server to delete, remove the local rows, then push the contact sync.
            // leaveGroup reuses this path.
            network.deleteChat(targetLogin)
            dao.deleteChatCompletely(targetLogin)
            network.pushContactSync()
        }
    }

    fun joinGroup(groupId: String, inviteSrvId: Long) {
        // An explicit invite id wins. Otherwise the remembered invite is removed from the map, so
        // it is used at most once, and 0 is sent when there is none.
        val sId = if (inviteSrvId > 0L) inviteSrvId else NetworkClient.pendingGroupInvites.remove(groupId)
        network.joinGroup(groupId, sId ?: 0L)
        scope.launch(Dispatchers.IO) {
            val existing = dao.getContact(groupId)
            // A hidden guest entry is added as a placeholder only when no contact exists for the
            // group.
            if (existing == null) {
                dao.insertContact(
                    Contact(
                        login = groupId,
                        nickname = groupId,
                        isGroup = true,
                        role = "guest",
                        timestamp = System.currentTimeMillis(),
                        sizeLimit = 200,
                        isHidden = true
                    )
                )
            }
        }
    }

    // ─── Группы ───
    fun createGroup(id: String, name: String, isPublic: Boolean) {
        // Checks run in order, and the first failure sets groupActionResult and returns. For
        // example, "ab" fails on length, and "ab-c" fails the letters-and-digits pattern.
        groupActionResult = null // Сброс перед началом

        val cleanId = id.trim().lowercase()
        val cleanName = name.trim()

        if (cleanId.length < 3) {
            groupActionResult = "ID СЛИШКОМ КОРОТКИЙ (МИН 3)"
            return
        }
        if (!cleanId.matches(Regex("^[a-zA-Z0-9]+$"))) {
            groupActionResult = "ID только латиница (a-z) и цифры"
            return
        }
        if (cleanName.isBlank()) {
            groupActionResult = "НАЗВАНИЕ НЕ МОЖЕТ БЫТЬ ПУСТЫМ"
            return
        }

        // Если всё ок — ставим статус "ожидание" и шлем на сервер
        groupActionResult = "Соединение..."
        network.createGroup(id, name, isPublic)
    }

    fun leaveGroup(groupId: String) = deleteChat(groupId)

    fun deleteGroup(groupId: String) {
        // Only the server request is made here; no local rows change.
        network.deleteGroup(groupId)
    }

    fun setChatMute(login: String, mute: Boolean) {
        scope.launch(Dispatchers.IO) {
            // The local flag is written first and then pushed to the server with the contact sync.
            dao.setMuted(login, mute)
            network.pushContactSync()
        }
    }

    fun saveGroupAllSettings(
        groupId: String, newName: String, allowVoice: Boolean,
        allowImage: Boolean, allowVideo: Boolean, isChannel: Boolean,
        isPublic: Boolean, description: String, avatar: String = ""
    ) {
        // The local update runs on IO while the server call below starts right away on the
        // caller's thread, so neither waits for the other.
        scope.launch(Dispatchers.IO) {
            // 1. Обновляем в локальной базе данных через DAO
            dao.updateGroupSettingsLocal(
                groupId = groupId,
                name = newName,
                allowVoice = allowVoice,
                allowImage = allowImage,
                allowVideo = allowVideo,
                isChannel = isChannel,
                isPublic = isPublic,
                description = description,
                avatar = avatar
            )
        }

        // 2. Отправка данных на сервер через NetworkClient
        network.saveGroupSettings(
            groupId = groupId, name = newName, allowVoice = allowVoice,
            allowImage = allowImage, allowVideo = allowVideo, isChannel = isChannel,
            isPublic = isPublic, description = description, avatar = avatar
        )
    }

    // ─── Вкладки ───
    fun createTab(name: String) {
        // Names refused by IgnoreTab.rejectUserName are dropped. Stored names are trimmed and
        // upper-cased, and a new tab goes after the highest existing position.
        if (IgnoreTab.rejectUserName(name)) return
        scope.launch(Dispatchers.IO) {
            val maxPos = dao.getMaxTabPosition()
            dao.insertTab(UserTab(name = name.trim().uppercase(), position = maxPos + 1))
            network.pushContactSync()
        }
    }

    fun deleteTab(tabId: Long) {
        scope.launch(Dispatchers.IO) { dao.deleteTab(tabId); network.pushContactSync() }
    }

    fun renameTab(tabId: Long, newName: String) {
        if (IgnoreTab.rejectUserName(newName)) return
        scope.launch(Dispatchers.IO) {
            dao.updateTabName(tabId, newName.trim().uppercase())
            network.pushContactSync()
        }
    }

    /** Переместить пользовательскую вкладку на [delta] позиций (-1 — выше, +1 — ниже).
     *  Системные вкладки при подсчёте позиций не учитываются. */
    fun moveTab(tabId: Long, delta: Int) {
        // Negative ids and zero moves are ignored. Positions are recounted from 0 over non-system
        // tabs only.
        if (tabId < 0 || delta == 0) return
        scope.launch(Dispatchers.IO) {
            val tabs = dao.getTabsList()
                .filter { !IgnoreTab.isSystem(it.name) }
                .toMutableList()
            val from = tabs.indexOfFirst { it.id == tabId }
            val to = from + delta
            // A move past either end does nothing. For example, the first tab with delta -1 gives
            // to = -1.
            if (from < 0 || to < 0 || to >= tabs.size) return@launch
            val moved = tabs.removeAt(from)
            // For tabs [A, B, C], moving C with delta -1 gives [A, C, B], and only B and C get new
            // positions.
            tabs.add(to, moved)
            // Обновляем position только у вкладок, чья позиция не совпадает с новым индексом.
            tabs.forEachIndexed { index, tab ->
                if (tab.position != index) dao.updateTabPosition(tab.id, index)
            }
            network.pushContactSync()
        }
    }

    /**
     * Переключает игнорирование контакта: при включении добавляет его в служебную
     * вкладку (см. [IgnoreTab.isSystem]), создавая её при необходимости, при
     * выключении — убирает (и удаляет опустевшую вкладку).
     */
    fun setIgnored(login: String, ignored: Boolean) {
        // A blank login does nothing. Otherwise the trimmed login is what gets stored and removed.
        val trimmed = login.trim()
        if (trimmed.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            val tabs = dao.getTabsList()
            val ignoreTab = tabs.firstOrNull { IgnoreTab.isSystem(it.name) }
            if (ignored) {
                // A missing service tab is created at the end before the contact is added.
                val tabId = ignoreTab?.id ?: dao.insertTab(
                    UserTab(name = IgnoreTab.NAME, position = (dao.getMaxTabPosition() + 1))
                )
                dao.addContactToTab(TabMember(tabId, trimmed))
            } else if (ignoreTab != null) {
                dao.removeContactFromTab(ignoreTab.id, trimmed)
                // After removal, a service tab with no members left is deleted.
                if (dao.getAllTabMembersList().none { it.tabId == ignoreTab.id }) {
                    dao.deleteTab(ignoreTab.id)
                }
            }
            // Runs on every path, including un-ignoring when no service tab exists.
            network.pushContactSync()
        }
    }

    fun toggleContactInTab(contactLogin: String, tabId: Long, isAdding: Boolean) {
        scope.launch(Dispatchers.IO) {
            toggleContactInTabJob(isAdding, tabId, contactLogin)
        }
    }

    /**
     * Falls back to the current login when no nickname is stored.
     */
    fun getCurrentNickname(): String = Prefs.getString("nickname", GlobalState.myLogin) ?: GlobalState.myLogin
    fun getMyAvatarFilename(): String = Prefs.getString("my_avatar", "") ?: ""

    fun updateLocalName(login: String, localname: String) {
        scope.launch(Dispatchers.IO) {
            dao.updateContactLocalname(login, localname.trim())
            network.pushContactSync()
        }
    }

    /**
     * Sends to the server before storing locally. An empty or null avatar leaves the stored avatar
     * name as it was.
     */
    fun updateProfile(newNick: String, avatar: String? = null) {
        network.updateProfile(newNick, avatar)
        Prefs.putString("nickname", newNick)
        if (!avatar.isNullOrEmpty()) Prefs.putString("my_avatar", avatar)
    }

    /**
     * Аплоадит существующий файл [filename] из каталога загрузок как аватар текущего пользователя.
     * Если файла нет, сразу вызывает [onDone] с `false`.
     */
    fun updateAvatar(filename: String, onDone: ((Boolean) -> Unit)? = null) {
        // Only files already in the uploads directory can be used. The upload result is handled in
        // onAvatarSaved.
        val file = File(GlobalState.uploadsDir, filename)
        if (!file.exists()) { onDone?.invoke(false); return }
        network.uploadAvatar(file) { ok ->
            onAvatarSaved(filename, onDone, ok)
        }
    }

    /**
     * Аплоадит файл [file] как аватар группы [groupId].
     */
    fun uploadGroupAvatar(groupId: String, file: File, onDone: ((Boolean) -> Unit)? = null) {
        network.uploadAvatar(file) { ok ->
            onGroupAvatarSaved(groupId, file, onDone, ok)
        }
    }

    /**
     * Sets the size limit, trims the chat's files to it, then rescans storage, all in order on one
     * IO coroutine.
     */
    fun updateChatSizeLimit(chatId: String, limitMB: Int) { scope.launch(Dispatchers.IO) { dao.updateSizeLimit(chatId, limitMB); performAutoCleanup(dao, chatId); storageManager.scanStorage() } }
    fun saveSettings(soundEnabled: Boolean) { settingsSoundEnabled = soundEnabled; Prefs.putBoolean("notif_sound_enabled", soundEnabled) }

    /**
     * SetPrivateMode receives the view model so it can update privateModePin.
     */
    fun setPrivateMode(enabled: Boolean, pin: String? = null) { scope.launch { SetPrivateMode(enabled, pin, this@MainViewModel).execute() } }
    /**
     * With private mode off the PIN is null, so no input matches.
     */
    fun verifyPrivatePin(input: String): Boolean { return input == privateModePin }

    fun verifyPassword(input: String): Boolean {
        // Prefers the stored password and falls back to the in-memory login password. With
        // neither, or an empty one, every input fails.
        val saved = Prefs.getString("pass", null) ?: NetworkClient.auth_pass
        return !saved.isNullOrEmpty() && input == saved
    }

    fun loadRecommendations() {
        // The spinner shows only when there is no earlier list to display during the refresh.
        if (recommendations.isEmpty()) isLoadingRecommendations = true
        network.requestRecommendations()
    }

    fun performSearch(query: String) {
        val q = query.trim()
        searchError = null
        // A one-character query such as "a" sets the error, clears old results and sends nothing.
        if (q.length < 2) {
            searchError = "МИНИМУМ 2 СИМВОЛА"
            searchResults = emptyList()
            searchTotalCount = 0
            return
        }
        isSearching = true
        network.search(q)
    }

    /**
     * Called with the server's count and hits. A count of 0 sets the not-found message, and
     * searching ends either way.
     */
    fun handleSearchResult(count: Int, hits: List<SearchHit>) {
        searchResults = hits
        searchTotalCount = count
        searchError = if (count == 0) "НИЧЕГО НЕ НАЙДЕНО" else null
        isSearching = false
    }

    fun clearSearch() {
        searchResults = emptyList()
        searchTotalCount = 0
        searchError = null
        isSearching = false
    }

    // Sends at most one typing notification every 4 seconds.
    fun notifyTyping(target: String, actionType: String = "text") {
        // Throttles across all targets. A send at 0 ms blocks a call at 3000 ms, and a call at
        // 4001 ms sends again.
        val now = System.currentTimeMillis()
        if (now - lastTypingSentTime > 4000) {
            lastTypingSentTime = now
            network.notifyTyping(target, actionType)
        }
    }

    /**
     * Runs notifyTyping on the scope's Default dispatcher instead of the caller's thread.
     */
    fun sendTypingAction(target: String, type: String = "text") { scope.launch { notifyTyping(target, type) } }

    /**
     * Returns absolute paths under the uploads directory. A missing message or a missing directory
     * gives an empty list.
     */
    suspend fun getMessageMediaPaths(msgId: Long): List<String> {
        val msg = withContext(Dispatchers.IO) { dao.getMessageById(msgId) } ?: return emptyList()
        val dir = GlobalState.uploadsDir ?: return emptyList()
        // Complex messages list every payload file that passes staysInDir. Other non-text messages
        // give their single attachPath.
        return if (msg.msgType == "complex") { PayloadHelper.fromJson(msg.text)?.files?.filter { f -> staysInDir(f.name) }?.map { f -> File(dir, f.name).absolutePath } ?: emptyList() }
        else { if (msg.msgType != "text" && msg.attachPath != null && staysInDir(msg.attachPath)) listOf(File(dir, msg.attachPath).absolutePath) else emptyList() }
    }

    /**
     * Splits on both slash kinds and rejects any ".." segment. "a/../b" fails, while "a..b"
     * passes.
     */
    private fun staysInDir(name: String): Boolean = name.split('/', '\\').none { it == ".." }

    /**
     * Moves the preview write to IO so callers on any dispatcher can use it.
     */
    internal suspend fun updateContactPreview(login: String, lastMsg: String, ts: Long) { withContext(Dispatchers.IO) { dao.updateContactPreview(login, lastMsg, ts) } }

    private fun onVoiceProgress(progress: Float, currentMs: Long, totalMs: Long) { playerProgress = progress; playerCurrentTime = currentMs; playerTotalDuration = totalMs }

    private fun onAvatarSaved(filename: String, onDone: ((Boolean) -> Unit)?, success: Boolean) {
        // On success the profile is updated with the new file name and the name is stored locally.
        if (success) { network.updateProfile(getCurrentNickname(), filename); Prefs.putString("my_avatar", filename) }
        // The done callback always runs on Main, success or not.
        scope.launch(Dispatchers.Main) { updateAvatarDone(onDone, success) }
    }

    /**
     * Stores the avatar name only on success, but the done callback always runs on Main.
     */
    private fun onGroupAvatarSaved(groupId: String, file: File, onDone: ((Boolean) -> Unit)?, success: Boolean) {
        // The IO store and the Main callback are launched separately, so the callback can run
        // before the name is stored.
        if (success) { scope.launch(Dispatchers.IO) { storeGroupAvatarName(groupId, file) } }
        scope.launch(Dispatchers.Main) { uploadGroupAvatarDone(onDone, success) }
    }
}
