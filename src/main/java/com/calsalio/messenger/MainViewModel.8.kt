package com.calsalio.messenger

import data.AppDatabase
import data.MessengerDao
import data.TabMember
import data.UserTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import network.GlobalState
import network.NetworkClient
import utils.Prefs
import java.io.File

class MainViewModel {
    private val dao = AppDatabase.getDatabase().dao()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val network = NetworkClient

    /** Переместить пользовательскую вкладку на [delta] позиций (-1 — выше, +1 — ниже).
     *  Системные вкладки при подсчёте позиций не учитываются. */
    fun moveTab(tabId: Long, delta: Int) {
        // Negative ids and a zero delta are ignored without touching storage or pushing a sync.
        if (tabId < 0 || delta == 0) return
        scope.launch(Dispatchers.IO) {
            // Indexes count only non-system tabs, so the ignore tab never takes a slot. With A(0),
            // B(1), C(2), moving C by -1 gives A, C, B and rewrites only C and B.
            val tabs = getDao().getTabsList()
                .filter { !IgnoreTab.isSystem(it.name) }
                .toMutableList()
            val from = tabs.indexOfFirst { it.id == tabId }
            val to = from + delta
            // An unknown id or a move past either end does nothing, and no sync is pushed.
            if (from < 0 || to < 0 || to >= tabs.size) return@launch
            val moved = tabs.removeAt(from)
            tabs.add(to, moved)
            // Обновляем position только у вкладок, чья позиция не совпадает с новым индексом.
            tabs.forEachIndexed { index, tab ->
                if (tab.position != index) getDao().updateTabPosition(tab.id, index)
            }
            getNetwork().pushContactSync()
        }
    }

    /**
     * Переключает игнорирование контакта: при включении добавляет его в служебную
     * вкладку (см. [IgnoreTab.isSystem]), создавая её при необходимости, при
     * выключении — убирает (и удаляет опустевшую вкладку).
     */
    fun setIgnored(login: String, ignored: Boolean) {
        // Logins are stored trimmed, so adding and removing must both trim to match.
        val trimmed = login.trim()
        if (trimmed.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            val tabs = getDao().getTabsList()
            val ignoreTab = tabs.firstOrNull { IgnoreTab.isSystem(it.name) }
            if (ignored) {
                // A new ignore tab goes last: a max position of 4 gives 5. Later calls find it
                // only through IgnoreTab.isSystem on its name.
                val tabId = ignoreTab?.id ?: getDao().insertTab(
                    UserTab(name = "\u0001IGNORE", position = (getDao().getMaxTabPosition() + 1))
                )
                getDao().addContactToTab(TabMember(tabId, trimmed))
            } else if (ignoreTab != null) {
                getDao().removeContactFromTab(ignoreTab.id, trimmed)
                // The ignore tab is deleted once it has no members left.
                if (getDao().getAllTabMembersList().none { it.tabId == ignoreTab.id }) {
                    getDao().deleteTab(ignoreTab.id)
                }
            }
            getNetwork().pushContactSync()
        }
    }

    fun toggleContactInTab(contactLogin: String, tabId: Long, isAdding: Boolean) {
        scope.launch(Dispatchers.IO) {
            if (isAdding) dao.addContactToTab(TabMember(tabId, contactLogin))
            else dao.removeContactFromTab(tabId, contactLogin)
            network.pushContactSync()
        }
    }

    fun getCurrentNickname(): String = Prefs.getString("nickname", GlobalState.myLogin) ?: GlobalState.myLogin
    fun getMyAvatarFilename(): String = Prefs.getString("my_avatar", "") ?: ""

    fun updateLocalName(login: String, localname: String) {
        scope.launch(Dispatchers.IO) {
            dao.updateContactLocalname(login, localname.trim())
            network.pushContactSync()
        }
    }

    fun updateProfile(newNick: String, avatar: String? = null) {
        network.updateProfile(newNick, avatar)
        Prefs.putString("nickname", newNick)
        // A null or empty avatar keeps the stored one.
        if (!avatar.isNullOrEmpty()) Prefs.putString("my_avatar", avatar)
    }

    /**
     * Аплоадит существующий файл [filename] из каталога загрузок как аватар текущего пользователя.
     * Если файла нет, сразу вызывает [onDone] с `false`.
     */
    fun updateAvatar(filename: String, onDone: ((Boolean) -> Unit)? = null) {
        val file = File(GlobalState.uploadsDir, filename)
        if (!file.exists()) { onDone?.invoke(false); return }
        network.uploadAvatar(file) { ok ->
            updateAvatarResult(filename, onDone, ok)
        }
    }

    /**
     * Аплоадит файл [file] как аватар группы [groupId].
     */
    fun uploadGroupAvatar(groupId: String, file: File, onDone: ((Boolean) -> Unit)? = null) {
        network.uploadAvatar(file) { ok ->
            uploadGroupAvatarResult(groupId, file, onDone, ok)
        }
    }

}
