package com.calsalio.messenger

import data.AppDatabase
import data.MessengerDao
import data.UserTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import network.NetworkClient

// Group and tab actions: input is validated first, then database and network work
// runs in background coroutines.
class MainViewModel(val network: NetworkClient) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later actions can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val dao: MessengerDao = AppDatabase.getDatabase().dao()

    // ─── Группы ───
    fun createGroup(id: String, name: String, isPublic: Boolean) {
        setGroupActionResult(null) // Сброс перед началом

        // Checks run on the trimmed, lowercased ID, so " AbC1 " validates as "abc1".
        val cleanId = id.trim().lowercase()
        val cleanName = name.trim()

        if (cleanId.length < 3) {
            setGroupActionResult("ID СЛИШКОМ КОРОТКИЙ (МИН 3)")
            return
        }
        if (!cleanId.matches(Regex("^[a-zA-Z0-9]+$"))) {
            setGroupActionResult("ID только латиница (a-z) и цифры")
            return
        }
        if (cleanName.isBlank()) {
            setGroupActionResult("НАЗВАНИЕ НЕ МОЖЕТ БЫТЬ ПУСТЫМ")
            return
        }

        // Если всё ок — ставим статус "ожидание" и шлем на сервер
        setGroupActionResult("Соединение...")
        network.createGroup(id, name, isPublic)
    }

    fun leaveGroup(groupId: String) = deleteChat(groupId)

    fun deleteGroup(groupId: String) {
        network.deleteGroup(groupId)
    }

    fun setChatMute(login: String, mute: Boolean) {
        scope.launch(Dispatchers.IO) {
            dao.setMuted(login, mute)
            // The sync push starts only after setMuted returns in the same coroutine.
            network.pushContactSync()
        }
    }

    fun saveGroupAllSettings(
        groupId: String, newName: String, allowVoice: Boolean,
        allowImage: Boolean, allowVideo: Boolean, isChannel: Boolean,
        isPublic: Boolean, description: String, avatar: String = ""
    ) {
        // The local update runs in the background and is not awaited, so the server request below
        // may be sent before the database write finishes.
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
        // A rejected name returns before any database or network work.
        if (IgnoreTab.rejectUserName(name)) return
        scope.launch(Dispatchers.IO) {
            val maxPos = dao.getMaxTabPosition()
            // The new tab goes after the highest position: with positions 0, 1 and 2 it gets 3.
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

}
