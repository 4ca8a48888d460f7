package com.calsalio.messenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.NetworkClient

class MainViewModel {
    /**
     * SupervisorJob keeps one failing collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var toastClearJob: Job? = null
    private fun startTypingMonitor() {
        scope.launch {
            NetworkClient.typingEvent.collect { (chatRoomId, name) ->
                val curRid = currentRoomId
                if (curRid == null || curRid != chatRoomId) return@collect
                val mine = myUserId
                // Own typing events are dropped; an unset or empty id is skipped so it can't match
                // and swallow the empty-name clear event.
                if (mine != null && mine.isNotEmpty() && name == mine) return@collect

                // An empty name clears the indicator, and the sentinel stands for several typers
                // at once.
                _typingIndicatorText = when (name) {
                    "" -> null
                    TypingEventSentinels.MULTI_TYPING_SENTINEL -> "More than one user is typing..."
                    else -> "$name is typing..."
                }
            }
        }
    }
    private fun startUserCheckMonitor() {
        scope.launch { NetworkClient.userCheckResult.collect { if(it != null) showToast(if(it.exists) "✅ ${android.os.Build.ID}: '${it.normalizedUsername}' — currently ONLINE" else "❌ ${android.os.Build.ID}: '${it.normalizedUsername}' — not found") } }
    }
    private fun startGroupMonitor() {
        scope.launch { NetworkClient.groupMembersResult.collect { res -> res?.let { (groupId, members) ->
            _groupMembersMap = _groupMembersMap + (groupId to members)
        } } }
        scope.launch { NetworkClient.userRoleResult.collect { res ->
            res?.let { (groupId, targetUserId, role) ->
                val gn = currentRoomId?.takeIf { it!= null && it.startsWith("ig_") }?.let { mesh.getGroupName(it) } ?: "this group"
                myRoleInCurrentGroup = role
                // The flag is reset first, so only one role result is taken as the promotion
                // confirmation.
                if (hasPendingSuperadminPromote) {
                    hasPendingSuperadminPromote = false
                    if (role == "superadmin") showToast("✅ New permissions active") else showToast("⚠️ Unexpected role: $role")
                } else {
                    // "member" counts as removal: the role and this group's cached member list are
                    // dropped.
                    when(role) {
                        "member" -> { myRoleInCurrentGroup = null; _groupMembersMap = _groupMembersMap - groupId; showToast("You are no longer part of $gn") }
                        "untrusted" -> showToast("You were untrusted in $gn")
                        "trusted" -> showToast("You were trusted in $gn")
                        "admin" -> showToast("You were made admin in $gn")
                        "superadmin" -> {
                            // Members are fetched only when this group has no cached list.
                            if (!_groupMembersMap.containsKey(groupId)) NetworkClient.sendList(groupId)
                            showToast("You were made superadmin in $gn")
                        }
                    }
                }
            }
        } }
        scope.launch { NetworkClient.groupActionStatus.collect { it?.let { (_, msg) -> 
            if (msg == "Group left successfully") {
                isGroup = false
                currentRoomId = null
                null
            } else null
        } } }
        // Room state is reset even when the message is null; the toast only shows when one exists.
        scope.launch { NetworkClient.groupDeletedEvent.collect { 
            isGroup = false
            myRoleInCurrentGroup = null
            currentRoomId = null
            it?.let { msg -> showToast("ℹ️ $msg") }
        } }
        scope.launch { NetworkClient.chatDeletedEvent.collect { if(it != null) { isGroup = false; myRoleInCurrentGroup = null } } }
        scope.launch { NetworkClient.joinDeniedEvent.collect { 
            showToast("❌ $it")
        } }
        scope.launch { NetworkClient.proposeBanToast.collect { it?.let { msg -> showToast("📣 $msg") } } }
    }
    // Shows the message and clears it after three seconds, replacing any pending clear.
    fun showToast(msg: String) {
        // Without this cancel, an earlier timer could blank a newer message before its three
        // seconds are up.
        toastClearJob?.cancel()
        setToastMessage(msg)
        toastClearJob = scope.launch {
            delay(3000)
            setToastMessage(null)
        }
    }
    private fun startRecommendationsMonitor() {
        scope.launch { NetworkClient.recommendationsResult.collect { if(it != null) { FuryLog.log("MainViewModel 📨 recommendations received: ${it.size} peers (handler TBD)") } } }
    }
}
