/*
 * Declares the Room queries over contacts, messages, file refs, reactions, tabs, settings and the
 * ignored-by and private-wall login lists, plus default methods that chain several of them. Room's
 * generated class runs each @Transaction default method inside one transaction, so a failure in
 * any step rolls back every earlier one. A message has two ids: localId, assigned by SQLite on
 * insert, and serverId, which stays 0 until markAsSent stores the server's id. Most ordering,
 * paging and read-state queries depend on that split. Flow queries re-run whenever a table they
 * read changes.
 */
package data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import utils.MessagePreviewHelper

/**
 * Every query of the local database. Outgoing rows use sender "Me"; command rows (edit, delete,
 * reaction) are stored but never listed in a chat.
 */
@Dao
interface MessengerDao {
    // ─── contacts ───────────────────────────────────────────────────────────
    @Query("SELECT * FROM contacts WHERE login = :login LIMIT 1")
    suspend fun getContact(login: String): Contact?

    @Query("SELECT * FROM contacts WHERE login = :login COLLATE NOCASE LIMIT 1")
    suspend fun getContactIgnoreCase(login: String): Contact?

    @Query("SELECT * FROM contacts WHERE login = :login")
    fun getContactFlow(login: String): Flow<Contact?>

    /**
     * Leaves out the user's own login row and sorts by preview timestamp, newest first, so a chat
     * moves up when updateContactPreview bumps its timestamp.
     */
    @Query("SELECT * FROM contacts WHERE login != :myLogin ORDER BY timestamp DESC")
    fun getAllContacts(myLogin: String): Flow<List<Contact>>

    /**
     * Unlike getAllContacts, returns every row, the user's own login included, in no set order.
     */
    @Query("SELECT * FROM contacts")
    suspend fun getAllContactsList(): List<Contact>

    /**
     * Rows with an empty avatar are skipped; no DISTINCT, so a filename shared by two contacts
     * appears twice.
     */
    @Query("SELECT avatar FROM contacts WHERE avatar != ''")
    suspend fun getAllAvatarFilenames(): List<String>

    /**
     * On a key conflict the old row is deleted and this one inserted, so every column is
     * overwritten, unreadCount and preview included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: Contact)

    /**
     * Leaves unreadCount untouched; updateContactPreviewUnread sets all three in one statement.
     */
    @Query("UPDATE contacts SET lastMessage = :lastMsg, timestamp = :ts WHERE login = :login")
    suspend fun updateContactPreview(login: String, lastMsg: String, ts: Long)

    @Query("UPDATE contacts SET lastMessage = :lastMsg, timestamp = :ts, unreadCount = :unread WHERE login = :login")
    suspend fun updateContactPreviewUnread(login: String, lastMsg: String, ts: Long, unread: Int)

    /**
     * Only the text changes; the timestamp, and with it the chat's place in getAllContacts, stays
     * as it was.
     */
    @Query("UPDATE contacts SET lastMessage = :lastMsg WHERE login = :login")
    suspend fun setLastMessageText(login: String, lastMsg: String)

    /**
     * Visible means not hidden for me and not an edit, delete or reaction command row. Ordered by
     * timestamp with localId as tiebreak, whereas getLimitedMessages orders by serverId.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction') ORDER BY timestamp DESC, localId DESC LIMIT 1")
    suspend fun getNewestVisibleMessage(chatId: String): MessageEntity?

    /** Rebuilds the chat's preview from its newest visible message, or clears it. */
    @Transaction
    suspend fun updateLastMessageForChat(chatId: String) {
        // No contact row means no preview to write, so nothing is changed.
        val contact = getContact(chatId) ?: return
        val m = getNewestVisibleMessage(chatId)
        // An empty chat clears the preview to an empty string; otherwise MessagePreviewHelper
        // builds it, told whether the row is outgoing (sender "Me") and whether the chat is a
        // group.
        val preview = if (m == null) "" else MessagePreviewHelper.generate(m.msgType, m.text, m.sender == "Me", m.nickname, contact.isGroup)
        setLastMessageText(chatId, preview)
    }

    /**
     * Resets only the counter; the isSeen flags of the messages are left as they are.
     */
    @Query("UPDATE contacts SET unreadCount = 0 WHERE login = :login")
    suspend fun markAsRead(login: String)

    /**
     * Counts incoming, unseen, visible rows and stores the count in one statement. Example: three
     * unseen incoming texts plus one unseen incoming reaction row give 3.
     */
    @Query("UPDATE contacts SET unreadCount = (SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND isSeen = 0 AND sender != 'Me' AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction')) WHERE login = :chatId")
    suspend fun recalculateUnreadCount(chatId: String)

    @Query("UPDATE contacts SET isMuted = :muted WHERE login = :login")
    suspend fun setMuted(login: String, muted: Boolean)

    /**
     * An empty avatar keeps the stored value through the CASE; any other value replaces it. All
     * the other listed columns are always overwritten.
     */
    @Query("UPDATE contacts SET nickname = :name, allowVoice = :allowVoice, allowImage = :allowImage, allowVideo = :allowVideo, isChannel = :isChannel, isPublic = :isPublic, description = :description, avatar = CASE WHEN :avatar = '' THEN avatar ELSE :avatar END WHERE login = :groupId")
    suspend fun updateGroupSettingsLocal(groupId: String, name: String, allowVoice: Boolean, allowImage: Boolean, allowVideo: Boolean, isChannel: Boolean, isPublic: Boolean, description: String, avatar: String)

    @Query("UPDATE contacts SET avatar = :avatar WHERE login = :login")
    suspend fun updateAvatar(login: String, avatar: String)

    @Query("UPDATE contacts SET nickname = :nickname WHERE login = :login")
    suspend fun updateContactNickname(login: String, nickname: String)

    @Query("UPDATE contacts SET localname = :localname WHERE login = :login")
    suspend fun updateContactLocalname(login: String, localname: String)

    @Query("UPDATE contacts SET onlineStatus = :status WHERE login = :login")
    suspend fun updateContactOnlineStatus(login: String, status: Int)

    @Query("UPDATE contacts SET sizeLimit = :limitMb WHERE login = :chatId")
    suspend fun updateSizeLimit(chatId: String, limitMb: Int)

    @Query("UPDATE contacts SET lastCleanupDate = :ts WHERE login = :chatId")
    suspend fun updateCleanupDate(chatId: String, ts: Long)

    /**
     * Must run before deleteMessagesOfChat: the subquery finds the refs through the chat's message
     * rows, which are gone afterwards.
     */
    @Query("DELETE FROM file_refs WHERE msgId IN (SELECT localId FROM messages WHERE chatId = :login)")
    suspend fun deleteFileRefsOfChat(login: String)

    @Query("DELETE FROM message_reactions WHERE chatId = :login")
    suspend fun deleteReactionsOfChat(login: String)

    @Query("DELETE FROM messages WHERE chatId = :login")
    suspend fun deleteMessagesOfChat(login: String)

    @Query("DELETE FROM tab_members WHERE contactLogin = :login")
    suspend fun deleteTabMembershipsOf(login: String)

    @Query("DELETE FROM contacts WHERE login = :login")
    suspend fun deleteContactRow(login: String)

    /**
     * Removes a chat and everything tied to it; the five deletes share one transaction, so either
     * all happen or none.
     */
    @Transaction
    suspend fun deleteChatCompletely(login: String) {
        // File refs first, since they are found through the message rows deleted two steps later.
        deleteFileRefsOfChat(login)
        deleteReactionsOfChat(login)
        deleteMessagesOfChat(login)
        deleteTabMembershipsOf(login)
        deleteContactRow(login)
    }

    // ─── messages and file_refs ─────────────────────────────────────────────
    @Insert
    suspend fun insertMessageRow(msg: MessageEntity): Long

    /**
     * IGNORE skips a ref that conflicts with an existing row instead of failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFileRefs(refs: List<FileRef>)

    /**
     * With an empty list the IN list is empty and no row matches.
     */
    @Query("DELETE FROM file_refs WHERE msgId IN (:ids)")
    suspend fun deleteFileRefs(ids: List<Long>)

    /** Stores the row with the file refs of its attachments; returns the new localId. */
    @Transaction
    suspend fun insertMessage(msg: MessageEntity): Long {
        // A localId of 0 is turned into NULL by the insert statement, so SQLite assigns a fresh
        // id; that id is returned and becomes the msgId of the refs fileRefsForMessage builds.
        val id = insertMessageRow(msg)
        insertFileRefs(fileRefsForMessage(id, msg))
        return id
    }

    @Transaction
    suspend fun insertMessageAndSetId(msg: MessageEntity): Long {
        // Writes the new id back into msg, so a caller holding the object sees the stored localId.
        msg.localId = insertMessage(msg)
        return msg.localId
    }

    @Query("SELECT * FROM messages WHERE localId = :localId")
    suspend fun getMessageById(localId: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE serverId = :serverId LIMIT 1")
    suspend fun getMessageByServerId(serverId: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND serverId > 0 ORDER BY serverId DESC LIMIT 1")
    suspend fun getLastMessage(chatId: String): MessageEntity?

    /** Newest first: index 0 is the newest message; unsent rows (serverId 0) come before all. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction') ORDER BY (serverId = 0) DESC, serverId DESC, localId DESC LIMIT :limit")
    fun getLimitedMessages(chatId: String, limit: Int): Flow<List<MessageEntity>>

    /** How many rows stand before the given message in getLimitedMessages' order. */
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction') AND ((:serverId > 0 AND (serverId = 0 OR serverId > :serverId OR (serverId = :serverId AND localId > :localId))) OR (:serverId = 0 AND serverId = 0 AND localId > :localId))")
    suspend fun countMessagesNewerThan(chatId: String, serverId: Long, localId: Long): Long

    /** Server ids of the chat's messages that an edit command row targets. */
    @Query("SELECT DISTINCT json_extract(text, '$.targetId') FROM messages WHERE chatId = :chatId AND msgType = 'edit'")
    fun observeEditedIds(chatId: String): Flow<List<Long>>

    /**
     * Plain substring match: % and _ inside query act as LIKE wildcards. Only text and complex
     * rows are searched.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND isDeletedForMe = 0 AND msgType IN ('text','complex') AND text LIKE '%' || :query || '%' ORDER BY timestamp DESC")
    suspend fun searchMessagesInChat(chatId: String, query: String): List<MessageEntity>

    /**
     * Marks every row of the chat, outgoing ones included; unreadCount is not updated here.
     */
    @Query("UPDATE messages SET isSeen = 1 WHERE chatId = :chatId AND isSeen = 0")
    suspend fun markAllMessagesSeen(chatId: String)

    /**
     * The boundary is localId, not serverId, so unsent rows up to that id are marked too.
     */
    @Query("UPDATE messages SET isSeen = 1 WHERE chatId = :chatId AND localId <= :localId AND isSeen = 0")
    suspend fun markLocallySeenUpTo(chatId: String, localId: Long)

    /**
     * Once serverId is nonzero the row no longer matches getPendingMessages.
     */
    @Query("UPDATE messages SET serverId = :serverId, status = :status WHERE localId = :localId")
    suspend fun markAsSent(localId: Long, serverId: Long, status: Int)

    /**
     * The row stays, so refs, reactions and lookups by serverId or guid still find it; only the
     * visible-message queries skip it.
     */
    @Query("UPDATE messages SET isDeletedForMe = 1 WHERE localId = :localId")
    suspend fun hideMessageForMe(localId: Long)

    /**
     * Leaves the file_refs rows; deleteMessagesByIds removes both.
     */
    @Query("DELETE FROM messages WHERE localId IN (:ids)")
    suspend fun deleteMessageRows(ids: List<Long>)

    @Transaction
    suspend fun deleteMessageByLocalId(localId: Long) = deleteMessagesByIds(listOf(localId))

    /**
     * Refs and rows go in one transaction, refs first.
     */
    @Transaction
    suspend fun deleteMessagesByIds(ids: List<Long>) {
        deleteFileRefs(ids)
        deleteMessageRows(ids)
    }

    @Query("UPDATE messages SET text = :newText WHERE localId = :localId")
    suspend fun updateMessageLocal(localId: Long, newText: String)

    /**
     * null is bound as SQL NULL, which the pending-download queries count as pending.
     */
    @Query("UPDATE messages SET attachPath = :path WHERE localId = :localId")
    suspend fun updateAttachmentPathById(localId: Long, path: String?)

    /**
     * Also sets status to 0 and attachPath to the literal UPLOADING, which the pending-download
     * filters do not match.
     */
    @Query("UPDATE messages SET text = :payloadJson, status = 0, attachPath = 'UPLOADING' WHERE localId = :localId")
    suspend fun setUploadPayload(localId: Long, payloadJson: String)

    /** Releases a compressed message to the send queue; its refs follow the renamed files. */
    @Transaction
    suspend fun updateMessageForUpload(localId: Long, payloadJson: String) {
        // Payload first, because the refs rebuilt below come from the row as reread after this
        // update.
        setUploadPayload(localId, payloadJson)
        // Old refs go, so refs to filenames the new payload no longer names do not linger.
        deleteFileRefs(listOf(localId))
        // If the row no longer exists, no refs are added.
        getMessageById(localId)?.let { insertFileRefs(fileRefsForMessage(localId, it)) }
    }

    /**
     * Outgoing rows with no serverId, except status 4, in insertion order.
     */
    @Query("SELECT * FROM messages WHERE sender = 'Me' AND serverId = 0 AND status != 4 ORDER BY localId ASC")
    suspend fun getPendingMessages(): List<MessageEntity>

    /**
     * Null, empty or DOWNLOADING-prefixed attachPath counts as pending; newest first.
     */
    @Query("SELECT * FROM messages WHERE msgType IN ('image','video','voice','file','complex') AND (attachPath IS NULL OR attachPath = '' OR attachPath LIKE 'DOWNLOADING%') ORDER BY timestamp DESC")
    suspend fun getPendingDownloads(): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND msgType IN ('image','video','voice','file','complex') AND (attachPath IS NULL OR attachPath = '' OR attachPath LIKE 'DOWNLOADING%') ORDER BY timestamp DESC")
    suspend fun getPendingDownloadsForChat(chatId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE msgType IN ('image','video','voice','file','complex')")
    suspend fun getAllMediaMessages(): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND msgType IN ('image','video','voice','file','complex')")
    suspend fun getAllMediaMessagesForChat(chatId: String): List<MessageEntity>

    /**
     * Unsent rows (serverId 0) sort first, then ascending serverId, with localId breaking ties.
     */
    @Query("SELECT * FROM messages WHERE msgType = 'reaction' ORDER BY serverId ASC, localId ASC")
    suspend fun getAllReactionSystemMessages(): List<MessageEntity>

    /**
     * Returns the subset of names still referenced by some message outside excludeMsgIds; an empty
     * exclude list excludes nothing.
     */
    @Query("SELECT DISTINCT filename FROM file_refs WHERE filename IN (:names) AND msgId NOT IN (:excludeMsgIds)")
    suspend fun filenamesStillReferenced(names: List<String>, excludeMsgIds: List<Long>): List<String>

    /**
     * Only messages that still hold a file_refs row for filename are found.
     */
    @Query("SELECT m.* FROM messages m JOIN file_refs f ON f.msgId = m.localId WHERE f.filename = :filename AND m.localId NOT IN (:excludeLocalIds)")
    suspend fun messagesSharingFile(filename: String, excludeLocalIds: List<Long>): List<MessageEntity>

    // ─── message_reactions ──────────────────────────────────────────────────
    @Query("SELECT * FROM message_reactions WHERE targetServerId = :targetServerId AND sender = :sender LIMIT 1")
    suspend fun getReaction(targetServerId: Long, sender: String): MessageReaction?

    @Query("DELETE FROM message_reactions WHERE targetServerId = :targetServerId AND sender = :sender")
    suspend fun deleteReaction(targetServerId: Long, sender: String)

    /**
     * Overwrites the row with the same key; applyReactionEvent decides whether it may.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReaction(reaction: MessageReaction)

    /** An empty emoji removes the sender's reaction; an older server event never overrides a newer one. */
    @Transaction
    suspend fun applyReactionEvent(targetServerId: Long, chatId: String, sender: String, emoji: String, eventServerId: Long) {
        val old = getReaction(targetServerId, sender)
        // An event with eventServerId 0 always applies; otherwise a stored reaction from a later
        // event wins. Example: stored 120, incoming 110 is dropped; incoming 120, 130 or 0 is
        // applied.
        if (old != null && eventServerId > 0 && old.eventServerId > eventServerId) return
        // Removal also passes the guard above, so a stale removal cannot erase a newer reaction.
        if (emoji.isEmpty()) deleteReaction(targetServerId, sender)
        else upsertReaction(MessageReaction(targetServerId, chatId, sender, emoji, eventServerId))
    }

    /**
     * Re-runs on any change to message_reactions, whichever chat it touches.
     */
    @Query("SELECT * FROM message_reactions WHERE chatId = :chatId")
    fun observeReactionsForChat(chatId: String): Flow<List<MessageReaction>>

    @Query("SELECT COUNT(*) FROM message_reactions")
    suspend fun countReactions(): Int

    // ─── tabs and tab_members ───────────────────────────────────────────────
    @Query("SELECT * FROM tabs ORDER BY position ASC")
    fun getAllTabs(): Flow<List<UserTab>>

    /**
     * Same order as getAllTabs, read once.
     */
    @Query("SELECT * FROM tabs ORDER BY position ASC")
    suspend fun getTabsList(): List<UserTab>

    /**
     * Returns -1 on an empty table, so max + 1 gives 0 for the first tab.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM tabs")
    suspend fun getMaxTabPosition(): Int

    /**
     * An id of 0 becomes NULL in the insert, so SQLite assigns the id that is returned.
     */
    @Insert
    suspend fun insertTab(tab: UserTab): Long

    @Query("DELETE FROM tabs WHERE id = :tabId")
    suspend fun deleteTab(tabId: Long)

    @Query("UPDATE tabs SET name = :name WHERE id = :tabId")
    suspend fun updateTabName(tabId: Long, name: String)

    @Query("UPDATE tabs SET position = :position WHERE id = :tabId")
    suspend fun updateTabPosition(tabId: Long, position: Int)

    @Query("SELECT * FROM tab_members")
    fun getAllTabMembers(): Flow<List<TabMember>>

    @Query("SELECT * FROM tab_members")
    suspend fun getAllTabMembersList(): List<TabMember>

    /**
     * IGNORE keeps an existing membership from failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addContactToTab(member: TabMember)

    @Query("DELETE FROM tab_members WHERE tabId = :tabId AND contactLogin = :contactLogin")
    suspend fun removeContactFromTab(tabId: Long, contactLogin: String)

    // ─── logs ───────────────────────────────────────────────────────────────
    @Insert
    suspend fun insertLog(entry: LogEntry)

    // ─── app_settings ───────────────────────────────────────────────────────
    @Query("SELECT * FROM app_settings")
    suspend fun getAllSettings(): List<AppSetting>

    /**
     * Inserts the row, or updates the existing row with that key when the insert conflicts.
     */
    @Upsert
    suspend fun upsertSetting(setting: AppSetting)

    @Upsert
    suspend fun upsertSettings(settings: List<AppSetting>)

    @Query("DELETE FROM app_settings")
    suspend fun deleteAllSettings()

    /**
     * key is quoted because KEY is an SQL keyword.
     */
    @Query("DELETE FROM app_settings WHERE `key` = :key")
    suspend fun deleteSetting(key: String)

    /** Keys absent from [settings] are dropped. */
    @Transaction
    suspend fun replaceAllSettings(settings: List<AppSetting>) {
        // Delete first so keys absent from settings are gone; a failed upsert rolls the delete
        // back too.
        deleteAllSettings()
        upsertSettings(settings)
    }

    // ─── ignored_by and private_wall ────────────────────────────────────────
    @Query("SELECT login FROM ignored_by")
    fun observeIgnoredBy(): Flow<List<String>>

    @Query("SELECT login FROM private_wall")
    fun observePrivateWall(): Flow<List<String>>

    // ─── written by network.NetworkClient's packet processor ────────────────
    @Query("SELECT * FROM messages WHERE guid = :guid LIMIT 1")
    suspend fun getMessageByGuid(guid: String): MessageEntity?

    @Query("SELECT COALESCE(MAX(serverId), 0) FROM messages")
    suspend fun getMaxServerId(): Long

    /**
     * Unsent rows count as 0, and an empty chat also returns 0.
     */
    @Query("SELECT COALESCE(MAX(serverId), 0) FROM messages WHERE chatId = :chatId")
    suspend fun getMaxServerIdInChat(chatId: String): Long

    /**
     * serverId > 0 keeps unsent rows from pulling the minimum to 0; 0 comes back only when the
     * chat has no sent row.
     */
    @Query("SELECT COALESCE(MIN(serverId), 0) FROM messages WHERE chatId = :chatId AND serverId > 0")
    suspend fun getMinServerIdInChat(chatId: String): Long

    /** Read on another session of mine: incoming rows up to serverId count as seen. */
    @Query("UPDATE messages SET isSeen = 1 WHERE chatId = :chatId AND serverId > 0 AND serverId <= :serverId AND isSeen = 0")
    suspend fun markIncomingSeenUpTo(chatId: String, serverId: Long)

    /** The peer read my rows up to serverId: status 1 (sent) becomes 2 (read). */
    @Query("UPDATE messages SET status = 2 WHERE chatId = :chatId AND sender = 'Me' AND serverId > 0 AND serverId <= :serverId AND status = 1")
    suspend fun markOutgoingReadUpTo(chatId: String, serverId: Long)

    @Query("UPDATE contacts SET role = :role, usersCount = :usersCount, isHidden = :isHidden WHERE login = :login")
    suspend fun updateContactRole(login: String, role: String, usersCount: Int, isHidden: Boolean)

    @Query("DELETE FROM ignored_by")
    suspend fun deleteAllIgnoredBy()

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnoredBy(rows: List<IgnoredByLogin>)

    @Transaction
    suspend fun replaceIgnoredBy(logins: List<String>) {
        // Clear then insert in one transaction, so the table ends up holding the given logins; a
        // conflicting login is skipped by IGNORE.
        deleteAllIgnoredBy()
        insertIgnoredBy(logins.map { IgnoredByLogin(it) })
    }

    @Query("DELETE FROM private_wall")
    suspend fun deleteAllPrivateWall()

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPrivateWall(rows: List<PrivateWallLogin>)

    @Transaction
    suspend fun replacePrivateWall(logins: List<String>) {
        // Same clear-then-insert swap as replaceIgnoredBy, for the private_wall table.
        deleteAllPrivateWall()
        insertPrivateWall(logins.map { PrivateWallLogin(it) })
    }

    @Query("DELETE FROM tabs")
    suspend fun deleteAllTabs()

    /** Contact sync from the server: the tabs and their members replace the local ones. */
    @Transaction
    suspend fun replaceTabs(tabs: List<Pair<UserTab, List<String>>>) {
        // Tabs are cleared, then each tab is inserted and its members attached under the id that
        // insert returned.
        deleteAllTabs()
        for ((tab, members) in tabs) {
            // A tab with id 0 gets a fresh id; a nonzero id is kept as given.
            val id = insertTab(tab)
            // Members use the returned id, not tab.id, so a freshly assigned id still lines up.
            members.forEach { addContactToTab(TabMember(id, it)) }
        }
    }
}
