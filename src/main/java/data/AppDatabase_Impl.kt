/*
 * Implements the app's Room database by supplying an open delegate that creates, drops, opens and
 * validates ten tables at schema version 13, along with the invalidation tracker, the converter
 * map and the migration list that the Room runtime asks for. When a database file is opened, the
 * runtime either builds a fresh schema through createAllTables or runs migrations on an older one.
 * onValidateSchema then compares each table's expected TableInfo with what read() finds on disk
 * and stops at the first mismatch. onOpen turns on foreign-key enforcement and starts invalidation
 * tracking for the same ten tables named in createInvalidationTracker. The single DAO is built on
 * the first call to dao() and reused after that.
 */
package data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to dao() still share one
   * MessengerDao_Impl, which is bound to this database instance.
   */
  private val _messengerDao: Lazy<MessengerDao> = lazy {
    MessengerDao_Impl(this)
  }

  /**
   * Builds a new delegate on each call with schema version 13 and two hash strings. The first hash
   * is also written into room_master_table by createAllTables, so the constructor argument and
   * that INSERT literal must stay identical.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(13,
        "190b9a17b12a2be58ae04b30a4521165", "3e3846bc7a4a340b804dd1617028da8b") {
      // Each statement uses IF NOT EXISTS, so running it against a file that already has some
      // tables does not fail. Every column type, NOT NULL flag, DEFAULT text, key and index name
      // here must match onValidateSchema exactly, or the next open reports a mismatch.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Keyed by login, so one row exists per login. The DEFAULT clauses are compared textually
        // during validation: DEFAULT 'user' is expected there as the string "'user'", with its
        // quotes, and DEFAULT 1 as "1".
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`login` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `nickname` TEXT NOT NULL, `isGroup` INTEGER NOT NULL, `isPublic` INTEGER NOT NULL, `isMuted` INTEGER NOT NULL, `allowVoice` INTEGER NOT NULL DEFAULT 1, `allowImage` INTEGER NOT NULL DEFAULT 1, `allowVideo` INTEGER NOT NULL DEFAULT 1, `isChannel` INTEGER NOT NULL DEFAULT 0, `role` TEXT NOT NULL DEFAULT 'user', `usersCount` INTEGER NOT NULL DEFAULT 0, `onlineStatus` INTEGER NOT NULL DEFAULT 0, `description` TEXT NOT NULL DEFAULT '', `avatar` TEXT NOT NULL DEFAULT '', `localname` TEXT NOT NULL DEFAULT '', `sizeLimit` INTEGER NOT NULL DEFAULT 0, `lastCleanupDate` INTEGER NOT NULL DEFAULT 0, `isHidden` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`login`))")
        // localId is the autoincrement key. serverId only has a non-unique index, so several rows
        // may share a serverId. attachPath is the one nullable column in this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER NOT NULL, `chatId` TEXT NOT NULL, `sender` TEXT NOT NULL, `nickname` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `status` INTEGER NOT NULL, `msgType` TEXT NOT NULL, `attachPath` TEXT, `guid` TEXT NOT NULL DEFAULT '', `isSeen` INTEGER NOT NULL DEFAULT 0, `isSystem` INTEGER NOT NULL DEFAULT 0, `isDeletedForMe` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_serverId` ON `messages` (`serverId`)")
        // The composite key lets one filename be linked to several msgId values, and the reverse.
        // The separate msgId index serves lookups by message alone, because the key's leading
        // column is filename.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `file_refs` (`filename` TEXT NOT NULL, `msgId` INTEGER NOT NULL, PRIMARY KEY(`filename`, `msgId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_refs_msgId` ON `file_refs` (`msgId`)")
        // The key (targetServerId, sender) allows at most one reaction row per sender for each
        // target id. A second insert for the same pair conflicts, and how that is resolved depends
        // on the DAO's insert strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_reactions` (`targetServerId` INTEGER NOT NULL, `chatId` TEXT NOT NULL, `sender` TEXT NOT NULL, `emoji` TEXT NOT NULL, `eventServerId` INTEGER NOT NULL, PRIMARY KEY(`targetServerId`, `sender`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_reactions_chatId` ON `message_reactions` (`chatId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_reactions_targetServerId` ON `message_reactions` (`targetServerId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tabs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL)")
        // ON DELETE CASCADE removes a tab's membership rows when the tab row is deleted, but
        // SQLite enforces this only while foreign_keys is on, which onOpen sets. contactLogin has
        // no foreign key, so memberships can name logins that are absent from contacts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tab_members` (`tabId` INTEGER NOT NULL, `contactLogin` TEXT NOT NULL, PRIMARY KEY(`tabId`, `contactLogin`), FOREIGN KEY(`tabId`) REFERENCES `tabs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ignored_by` (`login` TEXT NOT NULL, PRIMARY KEY(`login`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `private_wall` (`login` TEXT NOT NULL, PRIMARY KEY(`login`))")
        // Records the schema hash for later opens. INSERT OR REPLACE with the fixed id keeps a
        // single row and overwrites it on a rerun.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '190b9a17b12a2be58ae04b30a4521165')")
      }

      // Drops the ten entity tables but leaves room_master_table in place. With foreign keys on,
      // dropping tabs first performs an implicit delete that cascades into tab_members before that
      // table is dropped on its own line.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `file_refs`")
        connection.execSQL("DROP TABLE IF EXISTS `message_reactions`")
        connection.execSQL("DROP TABLE IF EXISTS `tabs`")
        connection.execSQL("DROP TABLE IF EXISTS `tab_members`")
        connection.execSQL("DROP TABLE IF EXISTS `logs`")
        connection.execSQL("DROP TABLE IF EXISTS `app_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `ignored_by`")
        connection.execSQL("DROP TABLE IF EXISTS `private_wall`")
      }

      // No rows are seeded after creation, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before any migration runs, so the migrations do
      // not operate with such triggers still attached.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations, and schema validation follows directly.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in a fixed order, this builds the expected columns, foreign keys and
      // indices, reads the live definition with read(), and compares the two. It returns at the
      // first table that differs, so only that table's mismatch is reported. The order of these
      // blocks therefore decides which error a maintainer sees.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, notNull, primary-key position, default text and
        // source flag. Position 1 marks the first key column and 0 marks a column outside the key.
        _columnsContacts.put("login", TableInfo.Column("login", "TEXT", true, 1, null, 1))
        _columnsContacts.put("lastMessage", TableInfo.Column("lastMessage", "TEXT", true, 0, null,
            1))
        _columnsContacts.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsContacts.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0,
            null, 1))
        _columnsContacts.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, 1))
        _columnsContacts.put("isGroup", TableInfo.Column("isGroup", "INTEGER", true, 0, null, 1))
        _columnsContacts.put("isPublic", TableInfo.Column("isPublic", "INTEGER", true, 0, null, 1))
        _columnsContacts.put("isMuted", TableInfo.Column("isMuted", "INTEGER", true, 0, null, 1))
        // The default is the literal text "1", matching DEFAULT 1 in the CREATE statement. A null
        // default means the column has no DEFAULT clause.
        _columnsContacts.put("allowVoice", TableInfo.Column("allowVoice", "INTEGER", true, 0, "1",
            1))
        _columnsContacts.put("allowImage", TableInfo.Column("allowImage", "INTEGER", true, 0, "1",
            1))
        _columnsContacts.put("allowVideo", TableInfo.Column("allowVideo", "INTEGER", true, 0, "1",
            1))
        _columnsContacts.put("isChannel", TableInfo.Column("isChannel", "INTEGER", true, 0, "0", 1))
        // String defaults keep their SQL quotes, so the empty-string default further down is
        // written as "''" rather than as an empty value.
        _columnsContacts.put("role", TableInfo.Column("role", "TEXT", true, 0, "'user'", 1))
        _columnsContacts.put("usersCount", TableInfo.Column("usersCount", "INTEGER", true, 0, "0",
            1))
        _columnsContacts.put("onlineStatus", TableInfo.Column("onlineStatus", "INTEGER", true, 0,
            "0", 1))
        _columnsContacts.put("description", TableInfo.Column("description", "TEXT", true, 0, "''",
            1))
        _columnsContacts.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, "''", 1))
        _columnsContacts.put("localname", TableInfo.Column("localname", "TEXT", true, 0, "''", 1))
        _columnsContacts.put("sizeLimit", TableInfo.Column("sizeLimit", "INTEGER", true, 0, "0", 1))
        _columnsContacts.put("lastCleanupDate", TableInfo.Column("lastCleanupDate", "INTEGER", true,
            0, "0", 1))
        _columnsContacts.put("isHidden", TableInfo.Column("isHidden", "INTEGER", true, 0, "0", 1))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        // contacts declares no foreign keys or indices, so both expected sets stay empty.
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        // A mismatch yields a false result whose message prints the expected description first and
        // the found description second, labelled with the table and its entity class.
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(data.Contact).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null, 1))
        _columnsMessages.put("serverId", TableInfo.Column("serverId", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, 1))
        _columnsMessages.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, 1))
        _columnsMessages.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, 1))
        _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, 1))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("msgType", TableInfo.Column("msgType", "TEXT", true, 0, null, 1))
        // notNull is false here, the only such case in this method, matching attachPath being the
        // nullable column in createAllTables.
        _columnsMessages.put("attachPath", TableInfo.Column("attachPath", "TEXT", false, 0, null, 1))
        _columnsMessages.put("guid", TableInfo.Column("guid", "TEXT", true, 0, "''", 1))
        _columnsMessages.put("isSeen", TableInfo.Column("isSeen", "INTEGER", true, 0, "0", 1))
        _columnsMessages.put("isSystem", TableInfo.Column("isSystem", "INTEGER", true, 0, "0", 1))
        _columnsMessages.put("isDeletedForMe", TableInfo.Column("isDeletedForMe", "INTEGER", true, 0,
            "0", 1))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each index is compared by name, uniqueness, column list and sort order. Renaming the
        // index in createAllTables without changing it here would fail validation.
        _indicesMessages.add(TableInfo.Index("index_messages_serverId", false,
            listOf("serverId"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(data.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsFileRefs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFileRefs.put("filename", TableInfo.Column("filename", "TEXT", true, 1, null, 1))
        // Position 2 makes msgId the second key column, matching PRIMARY KEY(`filename`, `msgId`).
        _columnsFileRefs.put("msgId", TableInfo.Column("msgId", "INTEGER", true, 2, null, 1))
        val _foreignKeysFileRefs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFileRefs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFileRefs.add(TableInfo.Index("index_file_refs_msgId", false, listOf("msgId"),
            listOf("ASC")))
        val _infoFileRefs: TableInfo = TableInfo("file_refs", _columnsFileRefs, _foreignKeysFileRefs,
            _indicesFileRefs)
        val _existingFileRefs: TableInfo = read(connection, "file_refs")
        if (!_infoFileRefs.equals(_existingFileRefs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |file_refs(data.FileRef).
              | Expected:
              |""".trimMargin() + _infoFileRefs + """
              |
              | Found:
              |""".trimMargin() + _existingFileRefs)
        }
        val _columnsMessageReactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageReactions.put("targetServerId", TableInfo.Column("targetServerId", "INTEGER",
            true, 1, null, 1))
        _columnsMessageReactions.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, 1))
        // sender holds key position 2 after targetServerId at position 1. chatId is NOT NULL but
        // outside the key, so its position is 0.
        _columnsMessageReactions.put("sender", TableInfo.Column("sender", "TEXT", true, 2, null, 1))
        _columnsMessageReactions.put("emoji", TableInfo.Column("emoji", "TEXT", true, 0, null, 1))
        _columnsMessageReactions.put("eventServerId", TableInfo.Column("eventServerId", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysMessageReactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageReactions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessageReactions.add(TableInfo.Index("index_message_reactions_chatId", false,
            listOf("chatId"), listOf("ASC")))
        // Both reaction indices must be present by name, including the one on targetServerId even
        // though that column also leads the primary key.
        _indicesMessageReactions.add(TableInfo.Index("index_message_reactions_targetServerId", false,
            listOf("targetServerId"), listOf("ASC")))
        val _infoMessageReactions: TableInfo = TableInfo("message_reactions",
            _columnsMessageReactions, _foreignKeysMessageReactions, _indicesMessageReactions)
        val _existingMessageReactions: TableInfo = read(connection, "message_reactions")
        if (!_infoMessageReactions.equals(_existingMessageReactions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_reactions(data.MessageReaction).
              | Expected:
              |""".trimMargin() + _infoMessageReactions + """
              |
              | Found:
              |""".trimMargin() + _existingMessageReactions)
        }
        val _columnsTabs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTabs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTabs.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsTabs.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, 1))
        val _foreignKeysTabs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTabs: MutableSet<TableInfo.Index> = mutableSetOf()
        // tabs has a single-column autoincrement key with no indices, so its block mirrors logs.
        val _infoTabs: TableInfo = TableInfo("tabs", _columnsTabs, _foreignKeysTabs, _indicesTabs)
        val _existingTabs: TableInfo = read(connection, "tabs")
        if (!_infoTabs.equals(_existingTabs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tabs(data.UserTab).
              | Expected:
              |""".trimMargin() + _infoTabs + """
              |
              | Found:
              |""".trimMargin() + _existingTabs)
        }
        val _columnsTabMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTabMembers.put("tabId", TableInfo.Column("tabId", "INTEGER", true, 1, null, 1))
        _columnsTabMembers.put("contactLogin", TableInfo.Column("contactLogin", "TEXT", true, 2, null,
            1))
        val _foreignKeysTabMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey takes the referenced table, then the onDelete action, then the onUpdate
        // action, then the local and referenced columns. This is the reverse of the order in the
        // SQL text, which reads ON UPDATE NO ACTION ON DELETE CASCADE.
        _foreignKeysTabMembers.add(TableInfo.ForeignKey("tabs", "CASCADE", "NO ACTION",
            listOf("tabId"), listOf("id")))
        val _indicesTabMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTabMembers: TableInfo = TableInfo("tab_members", _columnsTabMembers,
            _foreignKeysTabMembers, _indicesTabMembers)
        val _existingTabMembers: TableInfo = read(connection, "tab_members")
        if (!_infoTabMembers.equals(_existingTabMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tab_members(data.TabMember).
              | Expected:
              |""".trimMargin() + _infoTabMembers + """
              |
              | Found:
              |""".trimMargin() + _existingTabMembers)
        }
        val _columnsLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLogs.put("message", TableInfo.Column("message", "TEXT", true, 0, null, 1))
        _columnsLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLogs: TableInfo = TableInfo("logs", _columnsLogs, _foreignKeysLogs, _indicesLogs)
        val _existingLogs: TableInfo = read(connection, "logs")
        if (!_infoLogs.equals(_existingLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |logs(data.LogEntry).
              | Expected:
              |""".trimMargin() + _infoLogs + """
              |
              | Found:
              |""".trimMargin() + _existingLogs)
        }
        // app_settings stores text values under a unique text key. A second write for an existing
        // key conflicts with the primary key.
        val _columnsAppSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppSettings.put("key", TableInfo.Column("key", "TEXT", true, 1, null, 1))
        _columnsAppSettings.put("value", TableInfo.Column("value", "TEXT", true, 0, null, 1))
        val _foreignKeysAppSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppSettings: TableInfo = TableInfo("app_settings", _columnsAppSettings,
            _foreignKeysAppSettings, _indicesAppSettings)
        val _existingAppSettings: TableInfo = read(connection, "app_settings")
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_settings(data.AppSetting).
              | Expected:
              |""".trimMargin() + _infoAppSettings + """
              |
              | Found:
              |""".trimMargin() + _existingAppSettings)
        }
        val _columnsIgnoredBy: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // ignored_by and private_wall each hold a single login column that is also their whole
        // key, so each login appears at most once per table.
        _columnsIgnoredBy.put("login", TableInfo.Column("login", "TEXT", true, 1, null, 1))
        val _foreignKeysIgnoredBy: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIgnoredBy: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIgnoredBy: TableInfo = TableInfo("ignored_by", _columnsIgnoredBy,
            _foreignKeysIgnoredBy, _indicesIgnoredBy)
        val _existingIgnoredBy: TableInfo = read(connection, "ignored_by")
        if (!_infoIgnoredBy.equals(_existingIgnoredBy)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ignored_by(data.IgnoredByLogin).
              | Expected:
              |""".trimMargin() + _infoIgnoredBy + """
              |
              | Found:
              |""".trimMargin() + _existingIgnoredBy)
        }
        val _columnsPrivateWall: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrivateWall.put("login", TableInfo.Column("login", "TEXT", true, 1, null, 1))
        val _foreignKeysPrivateWall: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrivateWall: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPrivateWall: TableInfo = TableInfo("private_wall", _columnsPrivateWall,
            _foreignKeysPrivateWall, _indicesPrivateWall)
        val _existingPrivateWall: TableInfo = read(connection, "private_wall")
        if (!_infoPrivateWall.equals(_existingPrivateWall)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |private_wall(data.PrivateWallLogin).
              | Expected:
              |""".trimMargin() + _infoPrivateWall + """
              |
              | Found:
              |""".trimMargin() + _existingPrivateWall)
        }
        // Reached only when all ten tables match their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are mapped. The ten names passed here match the tables created
   * above, so a new table must be added both here and in createAllTables for change notifications
   * to cover it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts", "messages",
        "file_refs", "message_reactions", "tabs", "tab_members", "logs", "app_settings",
        "ignored_by", "private_wall")
  }

  /**
   * Maps the DAO class to the converter classes its implementation reports, so the runtime can
   * check that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessengerDao::class, MessengerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The returned set is empty, so no AutoMigrationSpec instance has to be provided when the
   * database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns two migration objects in list order. The runtime chooses among migrations by their
       * start and end versions, not by their position in this list.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_2_3_Impl())
    return _autoMigrations
  }

  /**
   * The first call builds the DAO through the lazy holder, and later calls return that same
   * instance.
   */
  public override fun dao(): MessengerDao = _messengerDao.value
}
