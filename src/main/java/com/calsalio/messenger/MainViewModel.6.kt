package com.calsalio.messenger

import com.calsalio.messenger.components.AudioPlayer
import data.AppDatabase
import data.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.GlobalState
import network.NetworkClient
import utils.Prefs
import utils.wipeUploadsDir

class MainViewModel {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs started on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dao = AppDatabase.getDatabase().dao()
    private val networkClient: NetworkClient

    var isAutoNavigationSearch = false
    var pendingInviteSrvId = 0L

    private var audioPlayer: AudioPlayer? = null

    fun seekAudio(pct: Float) {
        audioPlayer?.seek(pct)
        playerProgress = pct
    }

    fun hasAuth(): Boolean = Prefs.hasAuth()

    fun connectAndLogin(login: String, pass: String) {
        loginError = null
        GlobalState.myLogin = login
        connectionStatus = "Connecting"

        val currentLogin = Prefs.getString("login")
        NetworkClient.auth_login = login
        NetworkClient.auth_pass = pass
        // Login and register() each null the other's credentials, so only one set is pending when
        // the client reconnects.
        NetworkClient.reg_pass = null
        NetworkClient.reg_birth_year = null

        // Another account is logging in: start over with clean local state
        if (!currentLogin.isNullOrEmpty() && currentLogin != login) {
            networkClient.disconnect()
            // Prefs.clear() wipes everything, so the new login, password and auth flag are written
            // back right after it.
            Prefs.clear()
            Prefs.putString("login", login)
            Prefs.putString("pass", pass)
            Prefs.putBoolean("auth", true)
            scope.launch {
                withContext(Dispatchers.IO) { AppDatabase.recreate() }
                // Set only after the database has been recreated on IO, so observers never see the
                // request before the data is reset.
                replaceViewModelRequested = true
            }
        } else {
            scope.launch { getNetwork().enableReconnect() }
        }
    }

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
        networkClient.enableReconnect()
    }

    fun logout() {
        networkClient.disconnect()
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
        Prefs.clear(); wipeUploadsDir(); AppDatabase.recreate()
    }

    fun changePassword(newPass: String) {
        passwordChangeStatus = "LOADING"
        networkClient.changePassword(newPass)
        // Give up waiting for the server's answer after five seconds
        scope.launch {
            delay(5000)
            // Only a status still at LOADING is overwritten, so an answer that arrived within the
            // five seconds is kept.
            if (passwordChangeStatus == "LOADING") passwordChangeStatus = "TIMEOUT"
        }
    }
    fun clearPasswordStatus() { passwordChangeStatus = null }

    fun checkAndAddContact(login: String) {
        addContactError = null
        contactAddedSuccess = false
        // For example, "  @Alice " becomes "alice".
        val cleanLogin = login.trim().lowercase().removePrefix("@")
        if (cleanLogin.isBlank()) return
        if (cleanLogin.equals(GlobalState.myLogin, ignoreCase = true)) {
            addContactError = "НЕ ДОБАВЛЯЙ СЕБЯ"
            return
        }
        addContactError = "Соединение..."
        pendingInviteSrvId = 0L
        scope.launch {
            val exists = withContext(Dispatchers.IO) { dao.getContact(cleanLogin) }
            if (exists != null) addContactError = "УЖЕ ЕСТЬ ТАКОЙ"
            else getNetwork().checkUser(cleanLogin)
        }
    }

    fun openChatOrSearch(rawLogin: String, bypassPin: Boolean = false, inviteSrvId: Long = 0L, showSearchToast: Boolean = true) {
        val cleanLogin = rawLogin.trim().lowercase().removePrefix("@")
        if (cleanLogin == GlobalState.myLogin || cleanLogin.isEmpty()) return

        // A positive invite id always wins. With bypassPin and no invite, an earlier pending id is
        // kept for the retried search.
        if (inviteSrvId > 0) {
            pendingInviteSrvId = inviteSrvId
        } else if (!bypassPin) {
            pendingInviteSrvId = 0L
        }

        scope.launch {
            val exists = withContext(Dispatchers.IO) { dao.getContact(cleanLogin) }
            if (exists != null) {
                // Guest or hidden groups keep the invite id by login, so joinGroup can use it
                // later.
                if (exists.isGroup && (exists.role == "guest" || exists.isHidden) && pendingInviteSrvId > 0) {
                    NetworkClient.pendingGroupInvites[cleanLogin] = pendingInviteSrvId
                }
                // The pending id is consumed here, so it cannot leak into the next search.
                pendingInviteSrvId = 0L
                pendingChatTarget = cleanLogin
            } else if (isLoggedIn) {
                if (isPrivateModeEnabled && !bypassPin) {
                    pendingPrivateSearchTarget = cleanLogin
                } else {
                    isAutoNavigationSearch = true
                    if (showSearchToast) addContactError = "Поиск..."
                    getNetwork().checkUser(cleanLogin, pendingInviteSrvId)
                }
            }
        }
    }

    fun deleteChat(targetLogin: String) {
        scope.launch(Dispatchers.IO) {
            getNetwork().deleteChat(targetLogin)
            // The server copy is deleted first, then the local rows, and only then is the contact
            // list synced.
            dao.deleteChatCompletely(targetLogin)
            getNetwork().pushContactSync()
        }
    }

    fun joinGroup(groupId: String, inviteSrvId: Long) {
        // An explicit id is preferred. Otherwise a stored invite is taken and removed, falling
        // back to 0.
        val sId = if (inviteSrvId > 0L) inviteSrvId else NetworkClient.pendingGroupInvites.remove(groupId)
        getNetwork().joinGroup(groupId, sId ?: 0L)
        scope.launch(Dispatchers.IO) {
            val exists = dao.getContact(groupId)
            // A placeholder guest entry marked isPendingJoin is added only when no contact exists
            // for the group.
            if (exists == null) {
                dao.insertContact(
                    Contact(
                        login = groupId,
                        nickname = groupId,
                        isGroup = true,
                        role = "guest",
                        lastMsgTime = System.currentTimeMillis(),
                        fontSize = 200,
                        isPendingJoin = true
                    )
                )
            }
        }
    }
}
