package `data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.Boolean
import kotlin.Int
import kotlin.Long
import kotlin.Pair
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass
import kotlin.text.StringBuilder
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessengerDao_Impl(
  __db: RoomDatabase,
) : MessengerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfContact: EntityInsertAdapter<Contact>

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  private val __insertAdapterOfFileRef: EntityInsertAdapter<FileRef>

  private val __insertAdapterOfMessageReaction: EntityInsertAdapter<MessageReaction>

  private val __insertAdapterOfUserTab: EntityInsertAdapter<UserTab>

  private val __insertAdapterOfTabMember: EntityInsertAdapter<TabMember>

  private val __insertAdapterOfLogEntry: EntityInsertAdapter<LogEntry>

  private val __insertAdapterOfIgnoredByLogin: EntityInsertAdapter<IgnoredByLogin>

  private val __insertAdapterOfPrivateWallLogin: EntityInsertAdapter<PrivateWallLogin>

  private val __upsertAdapterOfAppSetting: EntityUpsertAdapter<AppSetting>
  init {
    this.__db = __db
    this.__insertAdapterOfContact = object : EntityInsertAdapter<Contact>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contacts` (`login`,`lastMessage`,`timestamp`,`unreadCount`,`nickname`,`isGroup`,`isPublic`,`isMuted`,`allowVoice`,`allowImage`,`allowVideo`,`isChannel`,`role`,`usersCount`,`onlineStatus`,`description`,`avatar`,`localname`,`sizeLimit`,`lastCleanupDate`,`isHidden`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Contact) {
        statement.bindText(1, entity.login)
        statement.bindText(2, entity.lastMessage)
        statement.bindLong(3, entity.timestamp)
        statement.bindLong(4, entity.unreadCount.toLong())
        statement.bindText(5, entity.nickname)
        val _tmp: Int = if (entity.isGroup) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isPublic) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isMuted) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.allowVoice) 1 else 0
        statement.bindLong(9, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.allowImage) 1 else 0
        statement.bindLong(10, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.allowVideo) 1 else 0
        statement.bindLong(11, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.isChannel) 1 else 0
        statement.bindLong(12, _tmp_6.toLong())
        statement.bindText(13, entity.role)
        statement.bindLong(14, entity.usersCount.toLong())
        statement.bindLong(15, entity.onlineStatus.toLong())
        statement.bindText(16, entity.description)
        statement.bindText(17, entity.avatar)
        statement.bindText(18, entity.localname)
        statement.bindLong(19, entity.sizeLimit.toLong())
        statement.bindLong(20, entity.lastCleanupDate)
        val _tmp_7: Int = if (entity.isHidden) 1 else 0
        statement.bindLong(21, _tmp_7.toLong())
      }
    }
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `messages` (`localId`,`serverId`,`chatId`,`sender`,`nickname`,`text`,`timestamp`,`status`,`msgType`,`attachPath`,`guid`,`isSeen`,`isSystem`,`isDeletedForMe`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.localId)
        statement.bindLong(2, entity.serverId)
        statement.bindText(3, entity.chatId)
        statement.bindText(4, entity.sender)
        statement.bindText(5, entity.nickname)
        statement.bindText(6, entity.text)
        statement.bindLong(7, entity.timestamp)
        statement.bindLong(8, entity.status.toLong())
        statement.bindText(9, entity.msgType)
        val _tmpAttachPath: String? = entity.attachPath
        if (_tmpAttachPath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAttachPath)
        }
        statement.bindText(11, entity.guid)
        val _tmp: Int = if (entity.isSeen) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSystem) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isDeletedForMe) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
      }
    }
    this.__insertAdapterOfFileRef = object : EntityInsertAdapter<FileRef>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `file_refs` (`filename`,`msgId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FileRef) {
        statement.bindText(1, entity.filename)
        statement.bindLong(2, entity.msgId)
      }
    }
    this.__insertAdapterOfMessageReaction = object : EntityInsertAdapter<MessageReaction>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `message_reactions` (`targetServerId`,`chatId`,`sender`,`emoji`,`eventServerId`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageReaction) {
        statement.bindLong(1, entity.targetServerId)
        statement.bindText(2, entity.chatId)
        statement.bindText(3, entity.sender)
        statement.bindText(4, entity.emoji)
        statement.bindLong(5, entity.eventServerId)
      }
    }
    this.__insertAdapterOfUserTab = object : EntityInsertAdapter<UserTab>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `tabs` (`id`,`name`,`position`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserTab) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.position.toLong())
      }
    }
    this.__insertAdapterOfTabMember = object : EntityInsertAdapter<TabMember>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `tab_members` (`tabId`,`contactLogin`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TabMember) {
        statement.bindLong(1, entity.tabId)
        statement.bindText(2, entity.contactLogin)
      }
    }
    this.__insertAdapterOfLogEntry = object : EntityInsertAdapter<LogEntry>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `logs` (`id`,`message`,`timestamp`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LogEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.message)
        statement.bindLong(3, entity.timestamp)
      }
    }
    this.__insertAdapterOfIgnoredByLogin = object : EntityInsertAdapter<IgnoredByLogin>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `ignored_by` (`login`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: IgnoredByLogin) {
        statement.bindText(1, entity.login)
      }
    }
    this.__insertAdapterOfPrivateWallLogin = object : EntityInsertAdapter<PrivateWallLogin>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `private_wall` (`login`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: PrivateWallLogin) {
        statement.bindText(1, entity.login)
      }
    }
    this.__upsertAdapterOfAppSetting = EntityUpsertAdapter<AppSetting>(object : EntityInsertAdapter<AppSetting>() {
      protected override fun createQuery(): String = "INSERT INTO `app_settings` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppSetting) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }, object : EntityDeleteOrUpdateAdapter<AppSetting>() {
      protected override fun createQuery(): String = "UPDATE `app_settings` SET `key` = ?,`value` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppSetting) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
        statement.bindText(3, entity.key)
      }
    })
  }

  public override suspend fun insertContact(contact: Contact): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContact.insert(_connection, contact)
  }

  public override suspend fun insertMessageRow(msg: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMessageEntity.insertAndReturnId(_connection, msg)
    _result
  }

  public override suspend fun insertFileRefs(refs: List<FileRef>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileRef.insert(_connection, refs)
  }

  public override suspend fun upsertReaction(reaction: MessageReaction): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageReaction.insert(_connection, reaction)
  }

  public override suspend fun insertTab(tab: UserTab): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfUserTab.insertAndReturnId(_connection, tab)
    _result
  }

  public override suspend fun addContactToTab(member: TabMember): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTabMember.insert(_connection, member)
  }

  public override suspend fun insertLog(entry: LogEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLogEntry.insert(_connection, entry)
  }

  public override suspend fun insertIgnoredBy(rows: List<IgnoredByLogin>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIgnoredByLogin.insert(_connection, rows)
  }

  public override suspend fun insertPrivateWall(rows: List<PrivateWallLogin>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPrivateWallLogin.insert(_connection, rows)
  }

  public override suspend fun updateLastMessageForChat(chatId: String): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.updateLastMessageForChat(chatId)
  }

  public override suspend fun deleteChatCompletely(login: String): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.deleteChatCompletely(login)
  }

  public override suspend fun insertMessage(msg: MessageEntity): Long = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.insertMessage(msg)
  }

  public override suspend fun insertMessageAndSetId(msg: MessageEntity): Long = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.insertMessageAndSetId(msg)
  }

  public override suspend fun deleteMessageByLocalId(localId: Long): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.deleteMessageByLocalId(localId)
  }

  public override suspend fun deleteMessagesByIds(ids: List<Long>): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.deleteMessagesByIds(ids)
  }

  public override suspend fun updateMessageForUpload(localId: Long, payloadJson: String): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.updateMessageForUpload(localId, payloadJson)
  }

  public override suspend fun applyReactionEvent(
    targetServerId: Long,
    chatId: String,
    sender: String,
    emoji: String,
    eventServerId: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.applyReactionEvent(targetServerId, chatId, sender, emoji, eventServerId)
  }

  public override suspend fun replaceAllSettings(settings: List<AppSetting>): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.replaceAllSettings(settings)
  }

  public override suspend fun replaceIgnoredBy(logins: List<String>): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.replaceIgnoredBy(logins)
  }

  public override suspend fun replacePrivateWall(logins: List<String>): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.replacePrivateWall(logins)
  }

  public override suspend fun replaceTabs(tabs: List<Pair<UserTab, List<String>>>): Unit = performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.replaceTabs(tabs)
  }

  public override suspend fun upsertSetting(setting: AppSetting): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAppSetting.upsert(_connection, setting)
  }

  public override suspend fun upsertSettings(settings: List<AppSetting>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAppSetting.upsert(_connection, settings)
  }

  public override suspend fun getContact(login: String): Contact? {
    val _sql: String = "SELECT * FROM contacts WHERE login = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfIsPublic: Int = getColumnIndexOrThrow(_stmt, "isPublic")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAllowVoice: Int = getColumnIndexOrThrow(_stmt, "allowVoice")
        val _columnIndexOfAllowImage: Int = getColumnIndexOrThrow(_stmt, "allowImage")
        val _columnIndexOfAllowVideo: Int = getColumnIndexOrThrow(_stmt, "allowVideo")
        val _columnIndexOfIsChannel: Int = getColumnIndexOrThrow(_stmt, "isChannel")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUsersCount: Int = getColumnIndexOrThrow(_stmt, "usersCount")
        val _columnIndexOfOnlineStatus: Int = getColumnIndexOrThrow(_stmt, "onlineStatus")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfLocalname: Int = getColumnIndexOrThrow(_stmt, "localname")
        val _columnIndexOfSizeLimit: Int = getColumnIndexOrThrow(_stmt, "sizeLimit")
        val _columnIndexOfLastCleanupDate: Int = getColumnIndexOrThrow(_stmt, "lastCleanupDate")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _result: Contact?
        if (_stmt.step()) {
          val _tmpLogin: String
          _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpIsPublic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPublic).toInt()
          _tmpIsPublic = _tmp_1 != 0
          val _tmpIsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_2 != 0
          val _tmpAllowVoice: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllowVoice).toInt()
          _tmpAllowVoice = _tmp_3 != 0
          val _tmpAllowImage: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllowImage).toInt()
          _tmpAllowImage = _tmp_4 != 0
          val _tmpAllowVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAllowVideo).toInt()
          _tmpAllowVideo = _tmp_5 != 0
          val _tmpIsChannel: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsChannel).toInt()
          _tmpIsChannel = _tmp_6 != 0
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUsersCount: Int
          _tmpUsersCount = _stmt.getLong(_columnIndexOfUsersCount).toInt()
          val _tmpOnlineStatus: Int
          _tmpOnlineStatus = _stmt.getLong(_columnIndexOfOnlineStatus).toInt()
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpLocalname: String
          _tmpLocalname = _stmt.getText(_columnIndexOfLocalname)
          val _tmpSizeLimit: Int
          _tmpSizeLimit = _stmt.getLong(_columnIndexOfSizeLimit).toInt()
          val _tmpLastCleanupDate: Long
          _tmpLastCleanupDate = _stmt.getLong(_columnIndexOfLastCleanupDate)
          val _tmpIsHidden: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp_7 != 0
          _result = Contact(_tmpLogin,_tmpLastMessage,_tmpTimestamp,_tmpUnreadCount,_tmpNickname,_tmpIsGroup,_tmpIsPublic,_tmpIsMuted,_tmpAllowVoice,_tmpAllowImage,_tmpAllowVideo,_tmpIsChannel,_tmpRole,_tmpUsersCount,_tmpOnlineStatus,_tmpDescription,_tmpAvatar,_tmpLocalname,_tmpSizeLimit,_tmpLastCleanupDate,_tmpIsHidden)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getContactIgnoreCase(login: String): Contact? {
    val _sql: String = "SELECT * FROM contacts WHERE login = ? COLLATE NOCASE LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfIsPublic: Int = getColumnIndexOrThrow(_stmt, "isPublic")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAllowVoice: Int = getColumnIndexOrThrow(_stmt, "allowVoice")
        val _columnIndexOfAllowImage: Int = getColumnIndexOrThrow(_stmt, "allowImage")
        val _columnIndexOfAllowVideo: Int = getColumnIndexOrThrow(_stmt, "allowVideo")
        val _columnIndexOfIsChannel: Int = getColumnIndexOrThrow(_stmt, "isChannel")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUsersCount: Int = getColumnIndexOrThrow(_stmt, "usersCount")
        val _columnIndexOfOnlineStatus: Int = getColumnIndexOrThrow(_stmt, "onlineStatus")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfLocalname: Int = getColumnIndexOrThrow(_stmt, "localname")
        val _columnIndexOfSizeLimit: Int = getColumnIndexOrThrow(_stmt, "sizeLimit")
        val _columnIndexOfLastCleanupDate: Int = getColumnIndexOrThrow(_stmt, "lastCleanupDate")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _result: Contact?
        if (_stmt.step()) {
          val _tmpLogin: String
          _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpIsPublic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPublic).toInt()
          _tmpIsPublic = _tmp_1 != 0
          val _tmpIsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_2 != 0
          val _tmpAllowVoice: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllowVoice).toInt()
          _tmpAllowVoice = _tmp_3 != 0
          val _tmpAllowImage: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllowImage).toInt()
          _tmpAllowImage = _tmp_4 != 0
          val _tmpAllowVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAllowVideo).toInt()
          _tmpAllowVideo = _tmp_5 != 0
          val _tmpIsChannel: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsChannel).toInt()
          _tmpIsChannel = _tmp_6 != 0
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUsersCount: Int
          _tmpUsersCount = _stmt.getLong(_columnIndexOfUsersCount).toInt()
          val _tmpOnlineStatus: Int
          _tmpOnlineStatus = _stmt.getLong(_columnIndexOfOnlineStatus).toInt()
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpLocalname: String
          _tmpLocalname = _stmt.getText(_columnIndexOfLocalname)
          val _tmpSizeLimit: Int
          _tmpSizeLimit = _stmt.getLong(_columnIndexOfSizeLimit).toInt()
          val _tmpLastCleanupDate: Long
          _tmpLastCleanupDate = _stmt.getLong(_columnIndexOfLastCleanupDate)
          val _tmpIsHidden: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp_7 != 0
          _result = Contact(_tmpLogin,_tmpLastMessage,_tmpTimestamp,_tmpUnreadCount,_tmpNickname,_tmpIsGroup,_tmpIsPublic,_tmpIsMuted,_tmpAllowVoice,_tmpAllowImage,_tmpAllowVideo,_tmpIsChannel,_tmpRole,_tmpUsersCount,_tmpOnlineStatus,_tmpDescription,_tmpAvatar,_tmpLocalname,_tmpSizeLimit,_tmpLastCleanupDate,_tmpIsHidden)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getContactFlow(login: String): Flow<Contact?> {
    val _sql: String = "SELECT * FROM contacts WHERE login = ?"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfIsPublic: Int = getColumnIndexOrThrow(_stmt, "isPublic")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAllowVoice: Int = getColumnIndexOrThrow(_stmt, "allowVoice")
        val _columnIndexOfAllowImage: Int = getColumnIndexOrThrow(_stmt, "allowImage")
        val _columnIndexOfAllowVideo: Int = getColumnIndexOrThrow(_stmt, "allowVideo")
        val _columnIndexOfIsChannel: Int = getColumnIndexOrThrow(_stmt, "isChannel")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUsersCount: Int = getColumnIndexOrThrow(_stmt, "usersCount")
        val _columnIndexOfOnlineStatus: Int = getColumnIndexOrThrow(_stmt, "onlineStatus")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfLocalname: Int = getColumnIndexOrThrow(_stmt, "localname")
        val _columnIndexOfSizeLimit: Int = getColumnIndexOrThrow(_stmt, "sizeLimit")
        val _columnIndexOfLastCleanupDate: Int = getColumnIndexOrThrow(_stmt, "lastCleanupDate")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _result: Contact?
        if (_stmt.step()) {
          val _tmpLogin: String
          _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpIsPublic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPublic).toInt()
          _tmpIsPublic = _tmp_1 != 0
          val _tmpIsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_2 != 0
          val _tmpAllowVoice: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllowVoice).toInt()
          _tmpAllowVoice = _tmp_3 != 0
          val _tmpAllowImage: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllowImage).toInt()
          _tmpAllowImage = _tmp_4 != 0
          val _tmpAllowVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAllowVideo).toInt()
          _tmpAllowVideo = _tmp_5 != 0
          val _tmpIsChannel: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsChannel).toInt()
          _tmpIsChannel = _tmp_6 != 0
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUsersCount: Int
          _tmpUsersCount = _stmt.getLong(_columnIndexOfUsersCount).toInt()
          val _tmpOnlineStatus: Int
          _tmpOnlineStatus = _stmt.getLong(_columnIndexOfOnlineStatus).toInt()
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpLocalname: String
          _tmpLocalname = _stmt.getText(_columnIndexOfLocalname)
          val _tmpSizeLimit: Int
          _tmpSizeLimit = _stmt.getLong(_columnIndexOfSizeLimit).toInt()
          val _tmpLastCleanupDate: Long
          _tmpLastCleanupDate = _stmt.getLong(_columnIndexOfLastCleanupDate)
          val _tmpIsHidden: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp_7 != 0
          _result = Contact(_tmpLogin,_tmpLastMessage,_tmpTimestamp,_tmpUnreadCount,_tmpNickname,_tmpIsGroup,_tmpIsPublic,_tmpIsMuted,_tmpAllowVoice,_tmpAllowImage,_tmpAllowVideo,_tmpIsChannel,_tmpRole,_tmpUsersCount,_tmpOnlineStatus,_tmpDescription,_tmpAvatar,_tmpLocalname,_tmpSizeLimit,_tmpLastCleanupDate,_tmpIsHidden)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllContacts(myLogin: String): Flow<List<Contact>> {
    val _sql: String = "SELECT * FROM contacts WHERE login != ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myLogin)
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfIsPublic: Int = getColumnIndexOrThrow(_stmt, "isPublic")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAllowVoice: Int = getColumnIndexOrThrow(_stmt, "allowVoice")
        val _columnIndexOfAllowImage: Int = getColumnIndexOrThrow(_stmt, "allowImage")
        val _columnIndexOfAllowVideo: Int = getColumnIndexOrThrow(_stmt, "allowVideo")
        val _columnIndexOfIsChannel: Int = getColumnIndexOrThrow(_stmt, "isChannel")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUsersCount: Int = getColumnIndexOrThrow(_stmt, "usersCount")
        val _columnIndexOfOnlineStatus: Int = getColumnIndexOrThrow(_stmt, "onlineStatus")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfLocalname: Int = getColumnIndexOrThrow(_stmt, "localname")
        val _columnIndexOfSizeLimit: Int = getColumnIndexOrThrow(_stmt, "sizeLimit")
        val _columnIndexOfLastCleanupDate: Int = getColumnIndexOrThrow(_stmt, "lastCleanupDate")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _result: MutableList<Contact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Contact
          val _tmpLogin: String
          _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpIsPublic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPublic).toInt()
          _tmpIsPublic = _tmp_1 != 0
          val _tmpIsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_2 != 0
          val _tmpAllowVoice: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllowVoice).toInt()
          _tmpAllowVoice = _tmp_3 != 0
          val _tmpAllowImage: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllowImage).toInt()
          _tmpAllowImage = _tmp_4 != 0
          val _tmpAllowVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAllowVideo).toInt()
          _tmpAllowVideo = _tmp_5 != 0
          val _tmpIsChannel: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsChannel).toInt()
          _tmpIsChannel = _tmp_6 != 0
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUsersCount: Int
          _tmpUsersCount = _stmt.getLong(_columnIndexOfUsersCount).toInt()
          val _tmpOnlineStatus: Int
          _tmpOnlineStatus = _stmt.getLong(_columnIndexOfOnlineStatus).toInt()
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpLocalname: String
          _tmpLocalname = _stmt.getText(_columnIndexOfLocalname)
          val _tmpSizeLimit: Int
          _tmpSizeLimit = _stmt.getLong(_columnIndexOfSizeLimit).toInt()
          val _tmpLastCleanupDate: Long
          _tmpLastCleanupDate = _stmt.getLong(_columnIndexOfLastCleanupDate)
          val _tmpIsHidden: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp_7 != 0
          _item = Contact(_tmpLogin,_tmpLastMessage,_tmpTimestamp,_tmpUnreadCount,_tmpNickname,_tmpIsGroup,_tmpIsPublic,_tmpIsMuted,_tmpAllowVoice,_tmpAllowImage,_tmpAllowVideo,_tmpIsChannel,_tmpRole,_tmpUsersCount,_tmpOnlineStatus,_tmpDescription,_tmpAvatar,_tmpLocalname,_tmpSizeLimit,_tmpLastCleanupDate,_tmpIsHidden)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllContactsList(): List<Contact> {
    val _sql: String = "SELECT * FROM contacts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLogin: Int = getColumnIndexOrThrow(_stmt, "login")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _columnIndexOfIsPublic: Int = getColumnIndexOrThrow(_stmt, "isPublic")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAllowVoice: Int = getColumnIndexOrThrow(_stmt, "allowVoice")
        val _columnIndexOfAllowImage: Int = getColumnIndexOrThrow(_stmt, "allowImage")
        val _columnIndexOfAllowVideo: Int = getColumnIndexOrThrow(_stmt, "allowVideo")
        val _columnIndexOfIsChannel: Int = getColumnIndexOrThrow(_stmt, "isChannel")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfUsersCount: Int = getColumnIndexOrThrow(_stmt, "usersCount")
        val _columnIndexOfOnlineStatus: Int = getColumnIndexOrThrow(_stmt, "onlineStatus")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfLocalname: Int = getColumnIndexOrThrow(_stmt, "localname")
        val _columnIndexOfSizeLimit: Int = getColumnIndexOrThrow(_stmt, "sizeLimit")
        val _columnIndexOfLastCleanupDate: Int = getColumnIndexOrThrow(_stmt, "lastCleanupDate")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _result: MutableList<Contact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Contact
          val _tmpLogin: String
          _tmpLogin = _stmt.getText(_columnIndexOfLogin)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpIsGroup: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp != 0
          val _tmpIsPublic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPublic).toInt()
          _tmpIsPublic = _tmp_1 != 0
          val _tmpIsMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_2 != 0
          val _tmpAllowVoice: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllowVoice).toInt()
          _tmpAllowVoice = _tmp_3 != 0
          val _tmpAllowImage: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllowImage).toInt()
          _tmpAllowImage = _tmp_4 != 0
          val _tmpAllowVideo: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAllowVideo).toInt()
          _tmpAllowVideo = _tmp_5 != 0
          val _tmpIsChannel: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsChannel).toInt()
          _tmpIsChannel = _tmp_6 != 0
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpUsersCount: Int
          _tmpUsersCount = _stmt.getLong(_columnIndexOfUsersCount).toInt()
          val _tmpOnlineStatus: Int
          _tmpOnlineStatus = _stmt.getLong(_columnIndexOfOnlineStatus).toInt()
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpLocalname: String
          _tmpLocalname = _stmt.getText(_columnIndexOfLocalname)
          val _tmpSizeLimit: Int
          _tmpSizeLimit = _stmt.getLong(_columnIndexOfSizeLimit).toInt()
          val _tmpLastCleanupDate: Long
          _tmpLastCleanupDate = _stmt.getLong(_columnIndexOfLastCleanupDate)
          val _tmpIsHidden: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp_7 != 0
          _item = Contact(_tmpLogin,_tmpLastMessage,_tmpTimestamp,_tmpUnreadCount,_tmpNickname,_tmpIsGroup,_tmpIsPublic,_tmpIsMuted,_tmpAllowVoice,_tmpAllowImage,_tmpAllowVideo,_tmpIsChannel,_tmpRole,_tmpUsersCount,_tmpOnlineStatus,_tmpDescription,_tmpAvatar,_tmpLocalname,_tmpSizeLimit,_tmpLastCleanupDate,_tmpIsHidden)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllAvatarFilenames(): List<String> {
    val _sql: String = "SELECT avatar FROM contacts WHERE avatar != ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getNewestVisibleMessage(chatId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction') ORDER BY timestamp DESC, localId DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMessageById(localId: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE localId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, localId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMessageByServerId(serverId: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE serverId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, serverId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLastMessage(chatId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND serverId > 0 ORDER BY serverId DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getLimitedMessages(chatId: String, limit: Int): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction') ORDER BY (serverId = 0) DESC, serverId DESC, localId DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countMessagesNewerThan(
    chatId: String,
    serverId: Long,
    localId: Long,
  ): Long {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE chatId = ? AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction') AND ((? > 0 AND (serverId = 0 OR serverId > ? OR (serverId = ? AND localId > ?))) OR (? = 0 AND serverId = 0 AND localId > ?))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, serverId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, serverId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, localId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, serverId)
        _argIndex = 7
        _stmt.bindLong(_argIndex, localId)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeEditedIds(chatId: String): Flow<List<Long>> {
    val _sql: String = "SELECT DISTINCT json_extract(text, '${'$'}.targetId') FROM messages WHERE chatId = ? AND msgType = 'edit'"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _item = _tmp
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchMessagesInChat(chatId: String, query: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND isDeletedForMe = 0 AND msgType IN ('text','complex') AND text LIKE '%' || ? || '%' ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingMessages(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE sender = 'Me' AND serverId = 0 AND status != 4 ORDER BY localId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingDownloads(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE msgType IN ('image','video','voice','file','complex') AND (attachPath IS NULL OR attachPath = '' OR attachPath LIKE 'DOWNLOADING%') ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingDownloadsForChat(chatId: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND msgType IN ('image','video','voice','file','complex') AND (attachPath IS NULL OR attachPath = '' OR attachPath LIKE 'DOWNLOADING%') ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllMediaMessages(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE msgType IN ('image','video','voice','file','complex')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllMediaMessagesForChat(chatId: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND msgType IN ('image','video','voice','file','complex')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllReactionSystemMessages(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE msgType = 'reaction' ORDER BY serverId ASC, localId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun filenamesStillReferenced(names: List<String>, excludeMsgIds: List<Long>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT DISTINCT filename FROM file_refs WHERE filename IN (")
    val _inputSize: Int = names.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND msgId NOT IN (")
    val _inputSize_1: Int = excludeMsgIds.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in names) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        for (_item_1: Long in excludeMsgIds) {
          _stmt.bindLong(_argIndex, _item_1)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: String
          _item_2 = _stmt.getText(0)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun messagesSharingFile(filename: String, excludeLocalIds: List<Long>): List<MessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT m.* FROM messages m JOIN file_refs f ON f.msgId = m.localId WHERE f.filename = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND m.localId NOT IN (")
    val _inputSize: Int = excludeLocalIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filename)
        _argIndex = 2
        for (_item: Long in excludeLocalIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _item_1 = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getReaction(targetServerId: Long, sender: String): MessageReaction? {
    val _sql: String = "SELECT * FROM message_reactions WHERE targetServerId = ? AND sender = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, targetServerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        val _columnIndexOfTargetServerId: Int = getColumnIndexOrThrow(_stmt, "targetServerId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfEventServerId: Int = getColumnIndexOrThrow(_stmt, "eventServerId")
        val _result: MessageReaction?
        if (_stmt.step()) {
          val _tmpTargetServerId: Long
          _tmpTargetServerId = _stmt.getLong(_columnIndexOfTargetServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpEventServerId: Long
          _tmpEventServerId = _stmt.getLong(_columnIndexOfEventServerId)
          _result = MessageReaction(_tmpTargetServerId,_tmpChatId,_tmpSender,_tmpEmoji,_tmpEventServerId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeReactionsForChat(chatId: String): Flow<List<MessageReaction>> {
    val _sql: String = "SELECT * FROM message_reactions WHERE chatId = ?"
    return createFlow(__db, false, arrayOf("message_reactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfTargetServerId: Int = getColumnIndexOrThrow(_stmt, "targetServerId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfEventServerId: Int = getColumnIndexOrThrow(_stmt, "eventServerId")
        val _result: MutableList<MessageReaction> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageReaction
          val _tmpTargetServerId: Long
          _tmpTargetServerId = _stmt.getLong(_columnIndexOfTargetServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpEventServerId: Long
          _tmpEventServerId = _stmt.getLong(_columnIndexOfEventServerId)
          _item = MessageReaction(_tmpTargetServerId,_tmpChatId,_tmpSender,_tmpEmoji,_tmpEventServerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countReactions(): Int {
    val _sql: String = "SELECT COUNT(*) FROM message_reactions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllTabs(): Flow<List<UserTab>> {
    val _sql: String = "SELECT * FROM tabs ORDER BY position ASC"
    return createFlow(__db, false, arrayOf("tabs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<UserTab> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserTab
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = UserTab(_tmpId,_tmpName,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTabsList(): List<UserTab> {
    val _sql: String = "SELECT * FROM tabs ORDER BY position ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<UserTab> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserTab
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = UserTab(_tmpId,_tmpName,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMaxTabPosition(): Int {
    val _sql: String = "SELECT COALESCE(MAX(position), -1) FROM tabs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllTabMembers(): Flow<List<TabMember>> {
    val _sql: String = "SELECT * FROM tab_members"
    return createFlow(__db, false, arrayOf("tab_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTabId: Int = getColumnIndexOrThrow(_stmt, "tabId")
        val _columnIndexOfContactLogin: Int = getColumnIndexOrThrow(_stmt, "contactLogin")
        val _result: MutableList<TabMember> = mutableListOf()
        while (_stmt.step()) {
          val _item: TabMember
          val _tmpTabId: Long
          _tmpTabId = _stmt.getLong(_columnIndexOfTabId)
          val _tmpContactLogin: String
          _tmpContactLogin = _stmt.getText(_columnIndexOfContactLogin)
          _item = TabMember(_tmpTabId,_tmpContactLogin)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTabMembersList(): List<TabMember> {
    val _sql: String = "SELECT * FROM tab_members"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTabId: Int = getColumnIndexOrThrow(_stmt, "tabId")
        val _columnIndexOfContactLogin: Int = getColumnIndexOrThrow(_stmt, "contactLogin")
        val _result: MutableList<TabMember> = mutableListOf()
        while (_stmt.step()) {
          val _item: TabMember
          val _tmpTabId: Long
          _tmpTabId = _stmt.getLong(_columnIndexOfTabId)
          val _tmpContactLogin: String
          _tmpContactLogin = _stmt.getText(_columnIndexOfContactLogin)
          _item = TabMember(_tmpTabId,_tmpContactLogin)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSettings(): List<AppSetting> {
    val _sql: String = "SELECT * FROM app_settings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<AppSetting> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppSetting
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = AppSetting(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeIgnoredBy(): Flow<List<String>> {
    val _sql: String = "SELECT login FROM ignored_by"
    return createFlow(__db, false, arrayOf("ignored_by")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePrivateWall(): Flow<List<String>> {
    val _sql: String = "SELECT login FROM private_wall"
    return createFlow(__db, false, arrayOf("private_wall")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMessageByGuid(guid: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE guid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, guid)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfAttachPath: Int = getColumnIndexOrThrow(_stmt, "attachPath")
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfIsSeen: Int = getColumnIndexOrThrow(_stmt, "isSeen")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfIsDeletedForMe: Int = getColumnIndexOrThrow(_stmt, "isDeletedForMe")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpAttachPath: String?
          if (_stmt.isNull(_columnIndexOfAttachPath)) {
            _tmpAttachPath = null
          } else {
            _tmpAttachPath = _stmt.getText(_columnIndexOfAttachPath)
          }
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpIsSeen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeen).toInt()
          _tmpIsSeen = _tmp != 0
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpIsDeletedForMe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeletedForMe).toInt()
          _tmpIsDeletedForMe = _tmp_2 != 0
          _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpChatId,_tmpSender,_tmpNickname,_tmpText,_tmpTimestamp,_tmpStatus,_tmpMsgType,_tmpAttachPath,_tmpGuid,_tmpIsSeen,_tmpIsSystem,_tmpIsDeletedForMe)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMaxServerId(): Long {
    val _sql: String = "SELECT COALESCE(MAX(serverId), 0) FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMaxServerIdInChat(chatId: String): Long {
    val _sql: String = "SELECT COALESCE(MAX(serverId), 0) FROM messages WHERE chatId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMinServerIdInChat(chatId: String): Long {
    val _sql: String = "SELECT COALESCE(MIN(serverId), 0) FROM messages WHERE chatId = ? AND serverId > 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateContactPreview(
    login: String,
    lastMsg: String,
    ts: Long,
  ) {
    val _sql: String = "UPDATE contacts SET lastMessage = ?, timestamp = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lastMsg)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateContactPreviewUnread(
    login: String,
    lastMsg: String,
    ts: Long,
    unread: Int,
  ) {
    val _sql: String = "UPDATE contacts SET lastMessage = ?, timestamp = ?, unreadCount = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lastMsg)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindLong(_argIndex, unread.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setLastMessageText(login: String, lastMsg: String) {
    val _sql: String = "UPDATE contacts SET lastMessage = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lastMsg)
        _argIndex = 2
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAsRead(login: String) {
    val _sql: String = "UPDATE contacts SET unreadCount = 0 WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recalculateUnreadCount(chatId: String) {
    val _sql: String = "UPDATE contacts SET unreadCount = (SELECT COUNT(*) FROM messages WHERE chatId = ? AND isSeen = 0 AND sender != 'Me' AND isDeletedForMe = 0 AND msgType NOT IN ('edit','delete','reaction')) WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setMuted(login: String, muted: Boolean) {
    val _sql: String = "UPDATE contacts SET isMuted = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (muted) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateGroupSettingsLocal(
    groupId: String,
    name: String,
    allowVoice: Boolean,
    allowImage: Boolean,
    allowVideo: Boolean,
    isChannel: Boolean,
    isPublic: Boolean,
    description: String,
    avatar: String,
  ) {
    val _sql: String = "UPDATE contacts SET nickname = ?, allowVoice = ?, allowImage = ?, allowVideo = ?, isChannel = ?, isPublic = ?, description = ?, avatar = CASE WHEN ? = '' THEN avatar ELSE ? END WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        val _tmp: Int = if (allowVoice) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 3
        val _tmp_1: Int = if (allowImage) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 4
        val _tmp_2: Int = if (allowVideo) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_2.toLong())
        _argIndex = 5
        val _tmp_3: Int = if (isChannel) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_3.toLong())
        _argIndex = 6
        val _tmp_4: Int = if (isPublic) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_4.toLong())
        _argIndex = 7
        _stmt.bindText(_argIndex, description)
        _argIndex = 8
        _stmt.bindText(_argIndex, avatar)
        _argIndex = 9
        _stmt.bindText(_argIndex, avatar)
        _argIndex = 10
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateAvatar(login: String, avatar: String) {
    val _sql: String = "UPDATE contacts SET avatar = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, avatar)
        _argIndex = 2
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateContactNickname(login: String, nickname: String) {
    val _sql: String = "UPDATE contacts SET nickname = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, nickname)
        _argIndex = 2
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateContactLocalname(login: String, localname: String) {
    val _sql: String = "UPDATE contacts SET localname = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, localname)
        _argIndex = 2
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateContactOnlineStatus(login: String, status: Int) {
    val _sql: String = "UPDATE contacts SET onlineStatus = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateSizeLimit(chatId: String, limitMb: Int) {
    val _sql: String = "UPDATE contacts SET sizeLimit = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limitMb.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCleanupDate(chatId: String, ts: Long) {
    val _sql: String = "UPDATE contacts SET lastCleanupDate = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 2
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFileRefsOfChat(login: String) {
    val _sql: String = "DELETE FROM file_refs WHERE msgId IN (SELECT localId FROM messages WHERE chatId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteReactionsOfChat(login: String) {
    val _sql: String = "DELETE FROM message_reactions WHERE chatId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMessagesOfChat(login: String) {
    val _sql: String = "DELETE FROM messages WHERE chatId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTabMembershipsOf(login: String) {
    val _sql: String = "DELETE FROM tab_members WHERE contactLogin = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteContactRow(login: String) {
    val _sql: String = "DELETE FROM contacts WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFileRefs(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM file_refs WHERE msgId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAllMessagesSeen(chatId: String) {
    val _sql: String = "UPDATE messages SET isSeen = 1 WHERE chatId = ? AND isSeen = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markLocallySeenUpTo(chatId: String, localId: Long) {
    val _sql: String = "UPDATE messages SET isSeen = 1 WHERE chatId = ? AND localId <= ? AND isSeen = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAsSent(
    localId: Long,
    serverId: Long,
    status: Int,
  ) {
    val _sql: String = "UPDATE messages SET serverId = ?, status = ? WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, serverId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hideMessageForMe(localId: Long) {
    val _sql: String = "UPDATE messages SET isDeletedForMe = 1 WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMessageRows(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM messages WHERE localId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMessageLocal(localId: Long, newText: String) {
    val _sql: String = "UPDATE messages SET text = ? WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newText)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateAttachmentPathById(localId: Long, path: String?) {
    val _sql: String = "UPDATE messages SET attachPath = ? WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (path == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, path)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setUploadPayload(localId: Long, payloadJson: String) {
    val _sql: String = "UPDATE messages SET text = ?, status = 0, attachPath = 'UPLOADING' WHERE localId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, payloadJson)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteReaction(targetServerId: Long, sender: String) {
    val _sql: String = "DELETE FROM message_reactions WHERE targetServerId = ? AND sender = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, targetServerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTab(tabId: Long) {
    val _sql: String = "DELETE FROM tabs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tabId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTabName(tabId: Long, name: String) {
    val _sql: String = "UPDATE tabs SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tabId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTabPosition(tabId: Long, position: Int) {
    val _sql: String = "UPDATE tabs SET position = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, position.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, tabId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeContactFromTab(tabId: Long, contactLogin: String) {
    val _sql: String = "DELETE FROM tab_members WHERE tabId = ? AND contactLogin = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tabId)
        _argIndex = 2
        _stmt.bindText(_argIndex, contactLogin)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllSettings() {
    val _sql: String = "DELETE FROM app_settings"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSetting(key: String) {
    val _sql: String = "DELETE FROM app_settings WHERE `key` = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markIncomingSeenUpTo(chatId: String, serverId: Long) {
    val _sql: String = "UPDATE messages SET isSeen = 1 WHERE chatId = ? AND serverId > 0 AND serverId <= ? AND isSeen = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markOutgoingReadUpTo(chatId: String, serverId: Long) {
    val _sql: String = "UPDATE messages SET status = 2 WHERE chatId = ? AND sender = 'Me' AND serverId > 0 AND serverId <= ? AND status = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateContactRole(
    login: String,
    role: String,
    usersCount: Int,
    isHidden: Boolean,
  ) {
    val _sql: String = "UPDATE contacts SET role = ?, usersCount = ?, isHidden = ? WHERE login = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, role)
        _argIndex = 2
        _stmt.bindLong(_argIndex, usersCount.toLong())
        _argIndex = 3
        val _tmp: Int = if (isHidden) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, login)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllIgnoredBy() {
    val _sql: String = "DELETE FROM ignored_by"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllPrivateWall() {
    val _sql: String = "DELETE FROM private_wall"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllTabs() {
    val _sql: String = "DELETE FROM tabs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
