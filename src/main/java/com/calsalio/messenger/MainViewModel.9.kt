package com.calsalio.messenger

import data.AppDatabase
import data.Contact
import data.ContactItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import network.GlobalState
import network.NetworkClient
import utils.PayloadHelper
import utils.Prefs
import utils.SearchHit
import utils.performAutoCleanup

class MainViewModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dao = AppDatabase.getDatabase().dao()
    private val network = NetworkClient()

    // ─── Local Temp State ───────────────────────────────────────────────────────
    private var lastTypingSentTime: Long = 0L

    /**
     * Unlimited capacity means send never suspends.
     */
    private val contactUpdateChannel = Channel<ContactUpdate>(capacity = Channel.UNLIMITED)

    data class TabUiModel(
        val id: Long,
        val name: String,
        val contacts: List<Contact>,
        val totalUnread: Int = 0
    )

    private val rawContactsFlow: Flow<List<ContactItem>> = dao.getAllContactItems()
    /**
     * Merges database rows with in-memory previews; scan keeps only the newest update per login.
     * The onStart empty map lets combine emit before any update arrives. A null field in an update
     * keeps the database value.
     */
    private val contactsFlow: Flow<List<ContactItem>> = combine(rawContactsFlow, contactUpdateChannel.receiveAsFlow().scan(emptyMap<String, ContactUpdate>()) { acc, value -> acc + (value.login to value) }.onStart { emit(emptyMap()) }) { contacts, updates -> contacts.map { item -> if (updates.isNotEmpty() && updates.containsKey(item.contact.login)) item.copy(contact = item.contact.copy(lastMessage = updates[item.contact.login]?.lastMsg ?: item.contact.lastMessage, timestamp = updates[item.contact.login]?.ts ?: item.contact.timestamp)) else item } }.conflate()

    /**
     * Each contact is built with the previous Contact for the same login, or null on the first
     * list. Bursts within 100 ms collapse to one list. Upstream stays active for 5 s after the
     * last subscriber leaves.
     */
    @OptIn(kotlinx.coroutines.FlowPreview::class)
    val contacts: StateFlow<List<Contact>> = contactsFlow.scan(emptyList<Contact>()) { prevList, newItems ->
        newItems.mapIndexed { index, item -> item.toContact(prevList.find { it.login == item.contact.login })
        }
    }.flowOn(Dispatchers.Default).debounce(100).stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList<Contact>())


    fun updateChatSizeLimit(chatId: String, limitMB: Int) { scope.launch(Dispatchers.IO) { dao.updateSizeLimit(chatId, limitMB); performAutoCleanup(dao, chatId); storageManager.scanStorage() } }
    fun saveSettings(soundEnabled: Boolean) { settingsSoundEnabled = soundEnabled; Prefs.putBoolean("notif_sound_enabled", soundEnabled) }

    fun setPrivateMode(enabled: Boolean, pin: String? = null) { scope.launch { setPrivateModeJob(enabled, pin, this@MainViewModel) } }
    fun verifyPrivatePin(input: String): Boolean { return input == privateModePin }

    fun verifyPassword(input: String): Boolean {
        val saved = Prefs.getString("pass", null) ?: NetworkClient.auth_pass
        // The stored "pass" wins over auth_pass. An empty or absent password never matches, even
        // for empty input.
        return !saved.isNullOrEmpty() && input == saved
    }

    fun loadRecommendations() {
        if (recommendations.isEmpty()) loadingRecommendations = true
        network.requestRecommendations()
    }

    fun performSearch(query: String) {
        val q = query.trim()
        searchError = null
        // Queries under 2 characters after trimming clear results without a network call.
        if (q.length < 2) {
            searchError = "МИНИМУМ 2 СИМВОЛА"
            searchResults = emptyList()
            searchTotalCount = 0
            return
        }
        searching = true
        network.search(q)
    }

    fun handleSearchResult(count: Int, hits: List<SearchHit>) {
        searchResults = hits
        searchTotalCount = count
        // A zero count sets the not-found message whatever hits hold.
        searchError = if (count == 0) "НИЧЕГО НЕ НАЙДЕНО" else null
        searching = false
    }

    fun clearSearch() {
        searchResults = emptyList()
        searchTotalCount = 0
        searchError = null
        searching = false
    }

    // Sends at most one typing notification every 4 seconds.
    fun notifyTyping(target: String, actionType: String = "text") {
        val now = System.currentTimeMillis()
        // Strictly more than 4000 ms. The first call always sends because the stamp starts at 0,
        // and the stamp changes only when a notice is sent.
        if (now - lastTypingSentTime > 4000) {
            lastTypingSentTime = now
            network.notifyTyping(target, actionType)
        }
    }

    fun sendTypingAction(target: String, type: String = "text") { scope.launch { notifyTyping(target, type) } }

    /**
     * Yields an empty list if the message is missing, no uploads dir is set, or the complex
     * payload doesn't parse.
     */
    suspend fun getMessageMediaPaths(msgId: Long): List<String> {
        val msg = withContext(Dispatchers.IO) { dao.getMessageById(msgId) } ?: return emptyList()
        val dir = GlobalState.uploadsDir ?: return emptyList()
        return if (msg.msgType == "complex") { PayloadHelper.fromJson(msg.text)?.files?.filter { f -> staysInDir(f.name) }?.map { f -> File(dir, f.name).absolutePath } ?: emptyList() }
        else { if (msg.msgType != "text" && msg.attachPath != null && staysInDir(msg.attachPath)) listOf(File(dir, msg.attachPath).absolutePath) else emptyList() }
    }

    /**
     * Rejects any name with a ".." segment under either separator, e.g. "a/../b"; "a..b" passes.
     */
    private fun staysInDir(name: String): Boolean = name.split('/', '\\').none { it == ".." }

    private suspend fun updateContactPreview(login: String, lastMsg: String, ts: Long) { withContext(Dispatchers.IO) { dao.updateContactPreview(login, lastMsg, ts) } }

    private fun onVoiceProgress(progress: Float, currentMs: Long, totalMs: Long) { playerProgress = progress; playerCurrentTime = currentMs; playerTotalDuration = totalMs }

    private fun onAvatarSaved(filename: String, onDone: (Boolean) -> Unit, success: Boolean) {
        if (success) { network.updateProfile(currentNickname, filename); Prefs.putString("my_avatar", filename) }
        scope.launch(Dispatchers.Main) { updateAvatarDone(onDone, success) }
    }

    /**
     * Uploads only on success, but the done callback always runs on Main.
     */
    private fun onGroupAvatarSaved(groupId: String, file: File, onDone: (Boolean) -> Unit, success: Boolean) {
        if (success) { scope.launch(Dispatchers.IO) { uploadGroupAvatarTask(this@MainViewModel, groupId, file) } }
        scope.launch(Dispatchers.Main) { uploadGroupAvatarDone(onDone, success) }
    }
}
