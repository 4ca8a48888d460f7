package utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import data.MessageEntity
import data.MessengerDao
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import network.GlobalState
import java.io.File

class StorageManager(
    internal val dao: MessengerDao,
    private val scope: CoroutineScope
) {
    
    // State
    var chats by mutableStateOf<List<ChatStorageSummary>>(emptyList())
    var orphanSize by mutableLongStateOf(0L)
    var orphanCount by mutableIntStateOf(0)
    
    /**
     * Set on the caller's thread; cleared only on Dispatchers.Main at the end of a scan.
     */
    var isLoading by mutableStateOf(false) 
    
    internal val diskFileMap = ConcurrentHashMap<String, StorageFileItem>()
    // Held while a scan refills diskFileMap, so orphan clearing never sees a half-linked map.
    private val scanLock = Mutex()

    /**
     * Scan disk and database to build storage summary.
     * This performs IO and heavy calculation.
     */
    fun scanStorage() {
        // Must have valid uploads dir
        val dir = GlobalState.uploadsDir ?: return

        isLoading = true
        
        scope.launch(Dispatchers.IO) { scanLock.withLock {
            // Cleared before refilling so files deleted since the last scan do not linger;
            // clearChat and clearOrphans read this map from other coroutines, hence the concurrent
            // map.
            diskFileMap.clear()
            println("Scan fonder...")
            
             if (dir.exists()) {
                 dir.listFiles()?.forEach { file -> 
                     if(file.isFile) diskFileMap[file.name] = StorageFileItem(file.name, file, file.length()) 
                 }
             }
            println("Scan found ${diskFileMap.size} files")
            
             val allContacts = dao.getAllContactsList()
             val contactMap = allContacts.associateBy { it.login }

              dao.getAllMediaMessages().forEach { msg: MessageEntity ->
                   val files = extractFileNamesFromMessage(msg)
                   files.forEach { fname ->
                       diskFileMap[fname]?.let { item ->
                           item.msgId = msg.localId
                           item.chatId = msg.chatId
                           item.timestamp = msg.timestamp
                           val c = contactMap[msg.chatId]
                           // Display name prefers a non-empty localname, then a non-empty
                           // nickname, else the raw chatId.
                           item.chatName = c?.localname?.takeIf{it.isNotEmpty()} ?: c?.nickname?.takeIf{it.isNotEmpty()} ?: msg.chatId
                       }
                   }
             }
            
            // Process avatars
            val avatars = dao.getAllAvatarFilenames().toHashSet()
            // The user's own avatar is kept out of the orphan set; an empty stored value is
            // ignored.
            Prefs.getString("my_avatar", "")?.takeIf { it.isNotEmpty() }?.let { avatars.add(it) }
            
            // Only files referenced by a media message get a chatId; unreferenced files fall
            // through to the orphan check below.
            val chatGroups = diskFileMap.values.filter { it.chatId != null }.groupBy { it.chatId!! }
                .map { (cId, files) ->
                   val size = files.sumOf { it.sizeBytes }
                   // Files of one chat share the same chatName, so the first entry supplies the
                   // label.
                   val first = files.first()
                   val c = contactMap[cId]
                   ChatStorageSummary(cId, first.chatName ?: cId, size, files.size, c?.isGroup ?: false, c?.sizeLimit ?: 0)
              }.sortedByDescending { it.totalSize }
            println("Groupdet found: ${chatGroups.size}")
              
              // Orphans
              val orphans = diskFileMap.values.filter { it.chatId == null && !avatars.contains(it.fileName) }
              
            withContext(Dispatchers.Main) {
                  chats = chatGroups
                  orphanSize = orphans.sumOf { it.sizeBytes }
                  orphanCount = orphans.size
                  isLoading = false
            }
        } }
    }
    
    fun clearChat(chatId: String, daysToKeep: Int) {
        isLoading = true
        scope.launch(Dispatchers.IO) {
            // Delete this chat's files older than the kept number of days
            val cutoff = System.currentTimeMillis() - daysToKeep * 24L * 60 * 60 * 1000
            // Files with no referencing message keep their default timestamp and chatId, so only
            // scanned chat files match here.
            diskFileMap.values.filter { it.chatId == chatId && it.timestamp < cutoff }.forEach {
                if(it.file.exists()) it.file.delete()
                diskFileMap.remove(it.fileName)
            }
            // Rescanning rebuilds chats and orphan totals and resets isLoading on the main thread.
            scanStorage()
        }
    }

    fun clearOrphans() {
        isLoading = true
        scope.launch(Dispatchers.IO) { scanLock.withLock {
            // Avatars are reloaded rather than taken from the last scan, so newly added avatar
            // files are not deleted.
            val avatars = dao.getAllAvatarFilenames().toHashSet()
            Prefs.getString("my_avatar", "")?.takeIf { it.isNotEmpty() }?.let { avatars.add(it) }
            
            val toDelete = diskFileMap.values.filter { it.chatId == null && !avatars.contains(it.fileName) }
            toDelete.forEach { 
                if(it.file.exists()) it.file.delete()
                diskFileMap.remove(it.fileName)
            }
            // Rescan
            scanStorage()
        } }
    }
}

// Хелпер: формирует новый вложение-путь после удаления файла
fun attachPathAfterQuotaEviction(
    msg: data.MessageEntity,
    uploadsDir: java.io.File
): String {
    return if (msg.msgType == "complex") {
        val payload = utils.PayloadHelper.fromJson(msg.text)
        val files = payload?.files ?: emptyList()
        // Returns ALL_LOADED when at least one payload file is still present, not only when every
        // file is.
        if (files.any { java.io.File(uploadsDir, it.name).exists() }) "ALL_LOADED" else "ERR"
    } else {
        "ERR"
    }
}

// Хелпер: обновляет статус медиа в БД после удаления файлов
suspend fun markMessagesMediaUnavailable(
    dao: data.MessengerDao,
    uploadsDir: java.io.File,
    msgIds: Collection<Long>
) {
    for (id in msgIds) {
        val msg = dao.getMessageById(id) ?: continue
        val newPath = attachPathAfterQuotaEviction(msg, uploadsDir)
        if (msg.attachPath != newPath) {
            dao.updateAttachmentPathById(id, newPath)
        }
    }
}

// Самый старый таймстамп локальной медиа-сущности, чьи файлы все ещё на диске.
suspend fun oldestOnDiskMediaTimestamp(dao: data.MessengerDao, chatId: String): Long? {
    val uploadsDir = network.GlobalState.uploadsDir ?: return null
    var oldest: Long? = null
    dao.getAllMediaMessagesForChat(chatId).forEach { msg ->
        val hasFile = extractFileNamesFromMessage(msg).any { java.io.File(uploadsDir, it).exists() }
        // Messages whose files are all gone never set oldest, so a chat with none on disk yields
        // null.
        if (hasFile && (oldest == null || msg.timestamp < oldest!!)) oldest = msg.timestamp
    }
    return oldest
}

// --- [МОДУЛЬ: МЕНЕДЖЕР ОЧИСТКИ ПАМЯТИ (DEBOUNCE)] ---

// Карта отслеживает активные задачи очистки по конкретным ID чатов.
// При повторном планировании старая задача отменяется,
// что предотвращает одновременную очистку одного чата.
private val cleanupJobs = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Job>()

// Суммарный размер на диске всех файлов медиа-сообщений чата.
suspend fun computeChatOnDiskBytes(dao: data.MessengerDao, chatId: String): Long {
    val uploadsDir = network.GlobalState.uploadsDir ?: return 0L
    var total = 0L
    for (msg in dao.getAllMediaMessagesForChat(chatId)) {
        for (name in extractFileNamesFromMessage(msg)) {
            // The size is counted once per message reference, so a file linked from several
            // messages of the chat is counted that many times here, unlike the basename dedup in
            // performAutoCleanup.
            val f = File(uploadsDir, name)
            if (f.exists()) total += f.length()
        }
    }
    return total
}

// Очистка. Дедуп по basename: пересланные сообщения создают отдельные record-id, но тот же
// файл на диске. Место освобождается ровно один раз.
// preserveMsgIds: если на файл ссылается хоть одно из этих сообщений, его удаление
// пропускается, даже если лимит чата переполнен.
suspend fun performAutoCleanup(
    dao: data.MessengerDao,
    chatId: String,
    preserveMsgIds: Collection<Long> = emptySet()
) {
    val contact = dao.getContact(chatId) ?: return
    if (contact.sizeLimit <= 0) return // 0 = без лимита
    val uploadsDir = network.GlobalState.uploadsDir ?: return
    // sizeLimit is in megabytes; 50 gives 50 * 1024 * 1024 = 52428800 bytes. Multiplying by 1024L
    // first keeps the product in Long.
    val sizeLimitBytes = contact.sizeLimit * 1024L * 1024L

    val allMedia = dao.getAllMediaMessagesForChat(chatId)
    // basename -> локальные сообщения, чьи вложения ссылаются на этот файл; дедупим по
    // basename чтобы общий файл учитывался ровно один раз.
    val byBasename = LinkedHashMap<String, MutableList<data.MessageEntity>>()
    val fileFor = HashMap<String, File>()
    for (msg in allMedia) {
        for (name in extractFileNamesFromMessage(msg)) {
            val f = File(uploadsDir, name)
            if (f.exists()) {
                byBasename.getOrPut(f.name) { ArrayList() }.add(msg)
                fileFor.putIfAbsent(f.name, f)
            }
        }
    }
    val groups = byBasename.map { (basename, locals) ->
        val f = fileFor.getValue(basename)
        // Messages outside this chat's local list that point at the same basename; deleting the
        // file also takes their media away.
        val shares = dao.messagesSharingFile(basename, locals.map { it.localId })
            .filter { msg -> messageOwnsAttachment(msg, basename) }
        // Ключ сортировки — самая свежая ссылка на файл, чтобы первыми удалялись самые старые.
        val effectiveTs = maxOf(locals.maxOf { it.timestamp }, shares.maxOfOrNull { it.timestamp } ?: Long.MIN_VALUE)
        // With no shares, effectiveTs is just the newest local timestamp, because Long.MIN_VALUE
        // never wins maxOf.
        CleanupFile(f, locals, shares, effectiveTs)
    }.sortedBy { it.effectiveTs }

    // Each shared file is counted once here, because the groups are keyed by basename.
    var totalSize = groups.sumOf { it.file.length() }
    if (totalSize <= sizeLimitBytes) {
        dao.updateCleanupDate(chatId, System.currentTimeMillis())
        println("CleanupManager: Cleanup done for $chatId")
        return
    }

    val msgsToMarkUnavailable = linkedSetOf<Long>()
    val chatIdsToRefresh = mutableSetOf(chatId)
    for (group in groups) {
        if (totalSize <= sizeLimitBytes) break
        val f = group.file
        // The file can vanish between grouping and this loop; its messages are still marked
        // unavailable, but totalSize is not reduced.
        if (!f.exists()) {
            group.localMsgs.forEach { msgsToMarkUnavailable.add(it.localId) }
            continue
        }
        // A group holding any preserved message keeps its file even when the chat stays over the
        // limit after the loop.
        val isSaved = (group.localMsgs + group.shares).any { it.localId in preserveMsgIds }
        if (isSaved) continue
        // The length is read before delete, since a deleted file reports zero.
        val freeSize = f.length()
        if (f.delete()) {
            // A leftover partial download next to the file is removed too; its size is not
            // counted.
            File(f.parent, f.name + ".part").delete()
            totalSize -= freeSize
            group.localMsgs.forEach { msgsToMarkUnavailable.add(it.localId) }
            // Копии в других чатах помечаются тем же способом, а их чаты обновляются.
            for (share in group.shares) {
                msgsToMarkUnavailable.add(share.localId)
                chatIdsToRefresh.add(share.chatId)
            }
        }
    }

    if (msgsToMarkUnavailable.isNotEmpty()) {
        markMessagesMediaUnavailable(dao, uploadsDir, msgsToMarkUnavailable)
        // Обновляем последнее сообщение во всех затронутых чатах.
        for (id in chatIdsToRefresh) {
            dao.updateLastMessageForChat(id)
        }
    }

    dao.updateCleanupDate(chatId, System.currentTimeMillis())
    println("CleanupManager: Cleanup done for $chatId")
}

// Пакетируем задачи
// Таймаут 15 секунд: каждый новый вызов для чата сбрасывает таймер,
// и очистка начинается только через 15 секунд после последнего вызова.
fun scheduleAutoCleanup(dao: data.MessengerDao, scope: kotlinx.coroutines.CoroutineScope, chatId: String) {
    // Cancelling the previous job restarts the 15 second wait. A job already inside
    // performAutoCleanup stops only at its next suspension point.
    val existingJob = cleanupJobs[chatId]
    if (existingJob != null) {
        existingJob.cancel()
    }

    cleanupJobs[chatId] = scope.launch(kotlinx.coroutines.Dispatchers.IO) {
        // Задержка перед очисткой (debounce).
        kotlinx.coroutines.delay(15000L)
        performAutoCleanup(dao, chatId)
        // This line is skipped when the job is cancelled, but the next schedule overwrites the map
        // entry anyway.
        cleanupJobs.remove(chatId)
    }
}
