package com.calsalio.messenger

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calsalio.messenger.managers.VideoManager
import data.Contact
import data.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import network.NetworkClient
import utils.RecommendationItem
import utils.SearchHit

class MainViewModel(val network: NetworkClient) {

    /**
     * SupervisorJob keeps one failing collector from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val theme = ThemeManager

    var activeServer by mutableStateOf(FuryLibrary.SERVER_COMMENTS)
    val uiTabs: StateFlow<List<TabUiModel>> = MutableStateFlow(emptyList())

    val ignoreContacts: StateFlow<List<Contact>> =
        MutableStateFlow(emptyList())
    val ignoredByLogins: StateFlow<List<String>> =
        MutableStateFlow(emptyList())
    val privateWallLogins: StateFlow<List<String>> =
        MutableStateFlow(emptyList())

    var activeChatId by mutableStateOf<Int?>(null)
    val chatOpenToken: State<Long> = mutableStateOf(0L)
    var activeChatName by mutableStateOf<String?>(null)
    val activeChatMessages: StateFlow<List<MessageEntity>> =
        MutableStateFlow(emptyList())

    var hasMoreMessages by mutableStateOf(true)
        private set
    private var isOldestPageInFlight = false
    var activeChatPresence by mutableStateOf("")
    var isInputOnline by mutableStateOf(true)
    private var isEnvironmentDirty = false

    var editingMessageId by mutableStateOf<Long?>(null)
    var accessDeniedMessage by mutableStateOf<String?>(null)

    val pingFeedPreview: StateFlow<List<PingMessage>> =
        MutableStateFlow(emptyList())

    private var onlineJob: Job? = null
    private var typingJob: Job? = null
    private var fetchJob: Job? = null
    private var onlineCheckJob: Job? = null
    private var lastOnlineSubscription: Pair<String, Int>? = null
    var onUserIdentified: (() -> Unit)? = null

    var settingsFtpEnabled by mutableStateOf(false)

    var settingsSoundEnabled by mutableStateOf(false)

    var currentPlayingMsgId by mutableStateOf<Long?>(null)
    var currentPlayingFileName by mutableStateOf<String?>(null)
    var playerProgress by mutableStateOf(0f)      // 0.0 .. 1.0
    var playerCurrentTime by mutableStateOf(0L)   // ms
    var playerTotalDuration by mutableStateOf(0L) // ms

    val videoManager by lazy { VideoManager() }

    private var playbackWatcherJob: Job? = null
    private var dbClearedReceiverRegistered = false

    /**
     * Cached auth is restored before any of the monitors start collecting.
     */
    init {
        restoreCachedAuthIfAvailable()
        startStatusMonitor()
        startStorageWmListener()
        startVkTestLogReader()
    }

    var lastRefresh = 0L

    // --- УПРАВЛЕНИЕ ЗАПИСЬЮ ---
    var isRecording by mutableStateOf(false)
    var recordingDuration by mutableStateOf(0L)

    // --- UI STATE: SYNC ---
    var isSyncing by mutableStateOf(false)
    var syncTotalCount by mutableStateOf(0L)
    var syncCurrentProgress by mutableStateOf(0L)
    var syncDisplayProgress by mutableStateOf(0f)

    // При загрузке данных подставляем placeholder
    var currentUserName by mutableStateOf(FuryLibrary.DEFAULT_USER_NAME)
    var currentLogin by mutableStateOf(FuryLibrary.DEFAULT_USER_LOGIN)
    var currentAvatarUrl by mutableStateOf<String?>(null)

    var isWaitingForHistory by mutableStateOf(true) // По умолчанию true, пока не придет ответ

    // --- RECOMMENDATIONS ---
    var recommendations by mutableStateOf<List<RecommendationItem>>(emptyList())
    var isLoadingRecommendations by mutableStateOf(false)

    // --- ПОИСК ---
    var searchResults by mutableStateOf<List<SearchHit>>(emptyList())
    var searchTotalCount by mutableStateOf(0) // Общее количество найденных
    var isSearching by mutableStateOf(false)
    var searchError by mutableStateOf<String?>(null)

    /**
     * Playback is stopped before the network is disconnected and the call manager is cleaned up.
     */
    fun onCleanup() {
        videoManager.stopCurrent()
        stopAudio()
        network.disconnect()
        network.callManager.cleanup()
        // Clear the shared service only if it still points at this client, so a client installed
        // by a newer instance is left in place.
        if (NetworkClient.activeService === network) {
            NetworkClient.activeService = null
        }
        // Cancelling last stops every collector launched from init. A cancelled scope cannot
        // launch again, so this instance cannot be reused after cleanup.
        scope.cancel()
    }

    private fun startStatusMonitor() {
        scope.launch {
            NetworkClient.connectionState.collect {
                // Every emission marks the environment dirty, whatever the new state is.
                isEnvironmentDirty = true
            }
        }
    }

    private fun startSyncMonitor() {
        scope.launch {
            // A null event means no sync is running, so the flag follows whether the event is
            // present.
            NetworkClient.syncEvent.collect { event ->
                launch { isSyncing = event != null }
            }
        }
        scope.launch {
            NetworkClient.incomingMessageEvent.collect {
                lastRefresh = System.currentTimeMillis()
            }
        }
        scope.launch {
            // Any connection change clears the syncing flag, so it cannot stay set if the
            // connection changes mid-sync.
            NetworkClient.connectionState.collect {
                if (isSyncing) isSyncing = false
            }
        }
    }

}
