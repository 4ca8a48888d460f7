/*
 * Applies the result of a user or group lookup to local storage and to the add-contact screen
 * state. On a successful lookup with a non-empty target, the contacts table is reconciled on
 * Dispatchers.IO. A direct contact is inserted or refreshed. A group the user is not yet a full
 * member of is stored as a hidden guest entry, and its chat sync and group info load are started.
 * The shared viewModel.pendingInviteSrvId carries an invite id from an earlier step into that
 * sync. After storage, the result either finishes an auto-navigation search or fills the
 * add-contact error and success fields.
 */
package com.calsalio.messenger

import data.Contact
import fury.v3.Fury3
import fury.v3.Fury3.CheckUserCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import network.NetworkClient

// Handles user/group lookup results: stores the contact and updates the add-contact UI state.
class UserCheckCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Fury3.CheckUserResult> {
    override suspend fun emit(result: Fury3.CheckUserResult) {
        val success = result.code == CheckUserCode.CHECK_USER_FOUND || result.code == CheckUserCode.CHECK_USER_GROUP_FOUND
        // A result counts as a group when the server flags it as one or when it returns the
        // group-found code.
        val isGrp = result.isGroup || result.code == CheckUserCode.CHECK_USER_GROUP_FOUND
        val av = result.avatar
        val tgt = result.target
        if (success && tgt!!.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                // The stored row, if any, decides between inserting a new contact and updating the
                // existing one, and for groups it also decides membership.
                val existing = viewModel.dao.getContact(tgt)
                // Already a full (non-guest, visible) member of this group
                val isMember = existing != null && existing.isGroup && existing.role != "guest" && !existing.isHidden
                // Direct contacts and groups already joined need no invite, so the pending id is
                // cleared; for a joined group nothing else changes.
                if (!isGrp || isMember) {
                    viewModel.pendingInviteSrvId = 0L
                    if (isGrp) return@withContext
                    // A new direct contact takes the login as its nickname when none is returned,
                    // then contacts are synced.
                    if (existing == null) {
                        viewModel.dao.insertContact(Contact(
                            login = tgt, timestamp = System.currentTimeMillis(),
                            nickname = result.nickname.ifEmpty { tgt }, isGroup = false,
                            avatar = av!!
                        ))
                        viewModel.network.pushContactSync()
                        return@withContext
                    }
                    // Only non-empty values that differ from the stored ones are written, so an
                    // empty field in a result never blanks a stored avatar or nickname.
                    if (av!!.isNotEmpty() && existing.avatar != av) {
                        viewModel.dao.updateAvatar(tgt, av)
                    }
                    if (result.nickname.isNotEmpty() && result.nickname != existing.nickname) {
                        viewModel.dao.updateContactNickname(tgt, result.nickname)
                    }
                    return@withContext
                }
                // The invite id is read before it is cleared; takeIf turns 0 or a negative value
                // into null, so 0 gives null and 42 gives 42.
                val inviteId = viewModel.pendingInviteSrvId.takeIf { it > 0L }
                viewModel.pendingInviteSrvId = 0L
                if (existing == null) {
                    // A group the user has not joined is stored as a hidden guest entry rather
                    // than as a visible membership.
                    viewModel.dao.insertContact(Contact(
                        login = tgt, timestamp = System.currentTimeMillis(),
                        nickname = result.nickname.ifEmpty { tgt }, isGroup = true,
                        isPublic = result.isPublic, isChannel = result.isChannel,
                        role = "guest", avatar = av!!, sizeLimit = 200, isHidden = true
                    ))
                } else {
                    if (av!!.isNotEmpty() && existing.avatar != av) {
                        viewModel.dao.updateAvatar(tgt, av)
                    }
                    if (result.nickname.isNotEmpty() && result.nickname != existing.nickname) {
                        viewModel.dao.updateContactNickname(tgt, result.nickname)
                    }
                }
                // When present, the invite id is recorded in NetworkClient.pendingGroupInvites
                // under the group id and is also passed to the tail sync below.
                if (inviteId != null && inviteId > 0L) {
                    NetworkClient.pendingGroupInvites[tgt] = inviteId
                }
                viewModel.network.enqueueChatSync(tgt, "tail", inviteSrvId = inviteId)
                viewModel.network.loadGroupInfo(tgt)
            }
            // The avatar download runs after the IO block, on the caller's context.
            if (av!!.isNotEmpty()) viewModel.network.ensureAvatarDownloaded(av)
        }
        // For an auto-navigation search, success only sets the chat to open and failure shows the
        // handle as not found. The flag is reset so it applies to a single result, and the return
        // skips the manual add-contact handling.
        if (viewModel.isAutoNavigationSearch) {
            if (success) viewModel.pendingChatTarget = tgt
            else {
                viewModel.addContactError = "@$tgt не найден"
                viewModel.pendingInviteSrvId = 0L
            }
            viewModel.isAutoNavigationSearch = false
            return
        }
        // In manual add, both found codes clear the error and mark success, but only a group is
        // opened directly; every other code shows the same not-found error and drops the pending
        // invite.
        when (result.code) {
            CheckUserCode.CHECK_USER_FOUND, CheckUserCode.CHECK_USER_GROUP_FOUND -> {
                viewModel.addContactError = null
                viewModel.contactAddedSuccess = true
                if (isGrp) viewModel.pendingChatTarget = tgt
            }
            CheckUserCode.CHECK_USER_NOT_FOUND -> {
                viewModel.addContactError = "ПОЛЬЗОВАТЕЛЬ НЕ НАЙДЕН"
                viewModel.pendingInviteSrvId = 0L
            }
            else -> {
                viewModel.addContactError = "ПОЛЬЗОВАТЕЛЬ НЕ НАЙДЕН"
                viewModel.pendingInviteSrvId = 0L
            }
        }
    }
}
