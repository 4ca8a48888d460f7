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
import data.MessengerDao
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import network.GlobalState
import network.GroupMemberInfo
import network.NetworkClient
import utils.Prefs
import utils.StorageManager

@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val dao: MessengerDao = AppDatabase.getDatabase().dao()

    val network: NetworkClient
    val callHandler: CallHandler

    /**
     * This block runs before the state fields below, but after scope and dao, which both clients
     * depend on. The client is registered as the active service before start() is called.
     */
    init {
        network = NetworkClient(scope).apply {
            NetworkClient.setActiveService(this)
            start()
        }
        callHandler = CallHandler(scope).apply {
            startCallThread()
        }
    }

    var isLoggedIn by mutableStateOf(Prefs.hasAuth())
    var loginError by mutableStateOf<String?>(null)
    var registerError by mutableStateOf<String?>(null)
    var connectionStatus by mutableStateOf("Offline")

    var pendingChatTarget by mutableStateOf<String?>(null)
    
    var addContactError by mutableStateOf<String?>(null)
    var contactAddedSuccess by mutableStateOf(false)
    var passwordChangeStatus by mutableStateOf<String?>(null)
    var replaceViewModelRequested by mutableStateOf(false)
    var privateModePin by mutableStateOf(Prefs.getString("private_pin"))

    /**
     * Private mode counts as enabled whenever any PIN is stored, even an empty one.
     */
    val isPrivateModeEnabled: Boolean
        get() = privateModePin != null

    var pendingPrivateSearchTarget by mutableStateOf<String?>(null)

    /**
     * Initial page size for the open chat. Raising it reloads a larger window, for example 20
     * becomes 40.
     */
    private val _messageLimit = MutableStateFlow(20)
    val scrollTargetIndex = MutableSharedFlow<Int>()

    var typingStatusText by mutableStateOf<String?>(null)

    private var typingClearJob: Job? = null
    private var lastTypingSentTime = 0L

    var isAutoNavigationSearch = false

    private var pendingInviteSrvId: Long = 0

    val storageManager = StorageManager(dao, scope)
    
    /**
     * flatMapLatest cancels the previous login's query whenever snapshotFlow emits a new login, so
     * contacts never mix accounts.
     */
    val contacts: StateFlow<List<Contact>> =
        snapshotFlow { GlobalState.myLogin }
            .flatMapLatest { myLogin -> dao.getContactEntities(myLogin) }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    var groupMembers by mutableStateOf<List<GroupMemberInfo>>(emptyList())
    var groupActionResult by mutableStateOf<String?>(null)
    var toastMessage by mutableStateOf<String?>(null)
    var accessDeniedMessage by mutableStateOf<String?>(null)
    private var toastClearJob: Job? = null

    var settingsSoundEnabled by mutableStateOf(Prefs.getBoolean("notif_sound_enabled", true))

    private var currentPlayingMsgId by mutableStateOf<String?>(null)
    private var currentPlayingFileName by mutableStateOf<String?>(null)
    var playerProgress by mutableStateOf(0f)
    var playerCurrentTime by mutableStateOf(0L)
    var playerTotalDuration by mutableStateOf(0L)
    private var audioPlayer: AudioPlayer? = null
    private var playerTimerJob: Job? = null

    /**
     * Built on first use. Starting a video stops any audio that is playing.
     */
    private val videoManager by lazy {
        VideoManager(onPlayVideo = { stopAudio() })
    }

    var isRecording by mutableStateOf(false)
    var recordingDuration by mutableStateOf(0L)
    private var audioRecorder: AudioRecorder? = null
    private var currentRecordFile: File? = null
    private var recordTimerJob: Job? = null

    var isSyncing by mutableStateOf(false)
    var syncTotalCount by mutableStateOf(0L)
    var syncCurrentProgress by mutableStateOf(0L)
    var syncDisplayProgress by mutableStateOf(0f)
    private var syncIndefinite = false
    private var syncDecelJob: Job? = null

    var recommendations by mutableStateOf<List<Contact>>(emptyList())
    var isLoadingRecommendations by mutableStateOf(false)
    var searchResults by mutableStateOf<List<Contact>>(emptyList())
    var searchTotalCount by mutableStateOf(0)
    var isSearching by mutableStateOf(false)
    var searchError by mutableStateOf<String?>(null)

    /**
     * Kotlin runs this block before the properties declared below it are assigned, so anything
     * called synchronously from here sees uiTabs, ignoreContacts and activeChatMessages as null.
     */
    init {
        // Start the background monitors before the tab and message flows are built
        startStatusMonitor()
        startGroupMonitor()
        startTypingMonitor()
        startSyncMonitor()
        startUserCheckMonitor()
        startRecommendationsMonitor()
        startSearchMonitor()
        passwordChangeMonitor()
        if (Prefs.hasAuth()) {
            network.enableReconnect()
        }
    }

    /**
     * GlobalState.myLogin is read once, when the view model is built, so this flow keeps the first
     * login's contacts even if the login changes later.
     */
    val uiTabs: StateFlow<List<TabUiModel>> = combine(
        dao.getAllContacts(GlobalState.myLogin), 
        dao.getAllTabs(), 
        dao.getAllTabMembers()
    ) { allContacts, allTabs, allMembersRaw ->
        val membersMap = HashMap<Long, MutableList<String>>()
        // Group member logins by server tab id, so each group tab looks up its members once.
        for (membersInfo in allMembersRaw) {
            var tabList = membersMap[membersInfo.tabId]
            if (tabList == null) {
                tabList = ArrayList()
                membersMap[membersInfo.tabId] = tabList
            }
            tabList.add(membersInfo.login)
        }

        val activeContactsMap = allContacts.filter { !it.isDeleted && !it.isIgnored }.associateBy { it.login }

        allTabs.map { tab ->
            val isPersonalChat = tab.systemType == 10
            // A saved-messages tab is type 0 or 11 with no participants, stored either as an empty
            // string or as "[]".
            val isSavedMessages = (tab.systemType == 0 || tab.systemType == 11) && (tab.participants.isEmpty() || tab.participants == "[]")

            val actualMembers = if (isSavedMessages) {
                listOf(GlobalState.myLogin)
            } else if (isPersonalChat) {
                val myLogin = GlobalState.myLogin
                val searchStr = "\"$myLogin\""
                if (tab.participants.contains(searchStr)) {
                    listOf(myLogin)
                } else {
                    // If the participants JSON cannot be parsed, the tab falls back to showing
                    // only the current user.
                    try {
                        org.json.JSONArray(tab.participants).let { array ->
                            val list = mutableListOf<String>()
                            for (i in 0 until array.length()) {
                                list.add(array.getString(i))
                            }
                            list
                        }
                    } catch (_: Exception) {
                        listOf(myLogin)
                    }
                }
            } else {
                membersMap[tab.srvTabId] ?: emptyList()
            }

            val liveName = if (isPersonalChat) {
                val opponent = actualMembers.firstOrNull { m -> m != GlobalState.myLogin }
                // Deleted or ignored contacts are left out of activeContactsMap, so their raw
                // login is shown. "Deleted User" appears only when no other member is found.
                activeContactsMap[opponent]?.name ?: opponent ?: "Deleted User"
            } else tab.name

            val liveAvatar = if (isPersonalChat) {
                val opponent = actualMembers.firstOrNull { m -> m != GlobalState.myLogin }
                activeContactsMap[opponent]?.avatarBytes ?: tab.avatarBytes
            } else tab.avatarBytes

            TabUiModel(
                id = tab.id,
                systemType = tab.systemType,
                name = liveName,
                srvTabId = tab.srvTabId,
                membersJson = if (actualMembers.isNotEmpty()) org.json.JSONArray(actualMembers).toString() else tab.participants,
                memberCount = actualMembers.size.takeIf { it > 0 } ?: tab.memberCount,
                avatarBytes = liveAvatar,
                unreadCount = tab.unreadCount,
                isMuted = tab.isMuted,
                updatedTs = tab.updatedAt
            )
        }.sortedByDescending { it.updatedTs }
    }.stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    val ignoreContacts: StateFlow<List<Contact>> = combine(
        dao.getAllContacts(GlobalState.myLogin), 
        dao.getAllTabs(), 
        dao.getAllTabMembers()
    ) { allContacts, allTabs, allMembersRaw ->
        val ignoredPersonalOpponents = allTabs.filter {
            it.isIgnored && it.systemType == 10
        }.mapNotNull { tab ->
            try {
                org.json.JSONArray(tab.participants).let { array ->
                    var opponent: String? = null
                    for (i in 0 until array.length()) {
                        val m = array.getString(i)
                        if (m != GlobalState.myLogin) {
                            opponent = m
                            break
                        }
                    }
                    // A participant list containing only the current user has no opponent, so that
                    // tab is dropped.
                    opponent ?: return@mapNotNull null
                }
            } catch (_: Exception) {
                null
            }
        }.toSet()

        // Covers contacts flagged as ignored and opponents of ignored personal tabs. Names are
        // sorted without regard to case.
        allContacts.filter { 
            it.isIgnored || ignoredPersonalOpponents.contains(it.login)
        }.sortedBy { it.name.lowercase() }
    }.stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    val ignoredByLogins: StateFlow<List<String>> = dao.observeIgnoredBy()
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    val privateWallLogins: StateFlow<List<String>> = dao.observePrivateWall()
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Changing the open chat or the limit restarts the query, and the old one is cancelled. With
     * no chat open the list is empty. The DAO's order is reversed before it is shown.
     */
    val activeChatMessages: StateFlow<List<MessageEntity>> = combine(
        GlobalState.currentOpenChatId,
        _messageLimit
    ) { tabId, limit -> tabId to limit }
        .flatMapLatest { (tabId, limit) ->
            if (tabId == null) flowOf(emptyList<MessageEntity>()) else dao.getMessagesPaged(tabId, limit).map { it.reversed() }
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

}
