/*
 * Queues file downloads and uploads against one storage directory, running at most 2 uploads and 3
 * downloads at a time. Each task moves from PENDING to ACTIVE in processQueue, which asks for a
 * stream token. onTokenReceived then hands the token to downloadWithToken or uploadWithToken.
 * Results come back through handleTransferError (RETRY_WAIT and a delayed retry),
 * handleFileNotFound or finalizeTask. Every attempt carries the task's generation, so a callback
 * from an aborted or replaced attempt only refills the queue. Message rows are updated after each
 * outcome, per-chat size limits are checked after downloads, and pending messages are sent once
 * restoreUploadQueue has run and their transfers are gone.
 */
package network

import data.AppDatabase
import data.LogEntry
import data.MEDIA_MSG_TYPES
import data.MessengerDao
import fury.v3.Fury3
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import utils.FileData
import utils.PayloadHelper
import utils.computeChatOnDiskBytes
import utils.markMessagesMediaUnavailable
import utils.oldestOnDiskMediaTimestamp
import utils.performAutoCleanup
import utils.scheduleAutoCleanup

/**
 * A false result from sendMessage releases the message so a later checkOutgoingQueue can try
 * again. The onIdReady callback of requestStreamToken is what registers the task in pendingTokens,
 * so a token reply can be matched to it. Every filename is resolved against storagePath.
 */
class FileTransferManager(
    private val scope: CoroutineScope,
    private val sendMessage: suspend (Fury3.SendMessage) -> Boolean,
    private val requestStreamToken: suspend (filename: String, isUpload: Boolean, onIdReady: (Long) -> Unit) -> Long,
    internal val storagePath: String
) {
    val dao: MessengerDao = AppDatabase.getDatabase().dao()

    companion object {
        // Lives in the companion object, so one value is shared by all instances. It holds the
        // size of the tasks map, which counts queued tasks of any type and state.
        val activeTransfersCount = MutableStateFlow(0)
    }

    enum class TransferType { UPLOAD, DOWNLOAD }
    /**
     * Only PENDING tasks are picked by processQueue, and only ACTIVE ones count against the
     * concurrency limit. A task in RETRY_WAIT is neither picked nor counted.
     */
    enum class TransferState { PENDING, ACTIVE, RETRY_WAIT }

    /**
     * Tasks are keyed by filename. localId is the first message that asked for the file, and
     * listeners collects every message id waiting on it. Bumping generation invalidates the
     * attempt in flight. For downloads, downloadedSize starts at the length of an existing .part
     * file.
     */
    data class TransferTask(
        val type: TransferType,
        val filename: String,
        val localId: Long,
        val createdAt: Long = System.currentTimeMillis(),
        var priority: Long = createdAt,
        var chatId: String? = null,
        var downloadedSize: Long = 0,
        var uploadedSize: Long = 0,
        val file: File? = null,
        val target: String? = null,
        val listeners: MutableSet<Long> = ConcurrentHashMap.newKeySet(),
        @Volatile var state: TransferState = TransferState.PENDING,
        var retryCount: Int = 0,
        @Volatile var generation: Int = 0,
        /** Pinned manual retry — never swept by aged-out quota prune. */
        var pinned: Boolean = false,
        val onComplete: ((Boolean) -> Unit)? = null
    )

    /**
     * Holds one entry per filename whatever the type, so a second enqueue of the same name merges
     * into the existing task or is dropped.
     */
    private val tasks = ConcurrentHashMap<String, TransferTask>()
    /**
     * Maps a token request id to its task. Whichever of onTokenReceived or the token timeout
     * removes the entry first is the one that acts on it.
     */
    private val pendingTokens = ConcurrentHashMap<Long, TransferTask>()
    /**
     * Guards state changes and the count-then-pick loop in processQueue, so concurrent callers
     * cannot start more tasks than the limit.
     */
    private val transferLock = Any()
    /**
     * Local ids whose send is in flight, so repeated queue checks do not send a message twice. An
     * id leaves the set on ack or when the send fails.
     */
    private val sendingMessageIds = ConcurrentHashMap.newKeySet<Long>()
    private val checkMutex = Mutex()

    /**
     * Stays false until restoreUploadQueue has queued the stored attachments. Until then
     * checkOutgoingQueue does nothing, so no message is sent ahead of its uploads.
     */
    @Volatile private var isUploadInitialized = false

    private val MAX_UPLOAD_CONCURRENT = 2
    private val MAX_DOWNLOAD_CONCURRENT = 3
    /**
     * How long requestFileStart waits for the token reply before treating the attempt as failed.
     */
    private val TOKEN_TIMEOUT_MS = 10000L

    /**
     * Retry windows are measured from createdAt, not from the last attempt: 3,600,000 ms (1 hour)
     * for downloads and 86,400,000 ms (24 hours) for uploads.
     */
    private val MAX_DOWNLOAD_RETRY_DURATION = 3600000L
    private val MAX_UPLOAD_RETRY_DURATION = 86400000L

    // Per-chat quota: recount sizeLimit occasionally; evict older media and mark as error
    private data class ChatQuotaState(
        var successSinceCheck: Int = 0,
        var usageBytes: Long = -1L,
        val preserveMsgIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    )

    /**
     * usageBytes of -1 means the chat has never been counted, which forces a recount on its first
     * check. preserveMsgIds holds manually retried messages, and both cancellation and cleanup
     * skip them.
     */
    private val chatQuotas = ConcurrentHashMap<String, ChatQuotaState>()
    /**
     * The counter rises once per successful download in the chat. It triggers a disk recount when
     * it reaches 5 and then resets to 0. Between recounts only scheduleAutoCleanup runs.
     */
    private val QUOTA_CHECK_EVERY_N = 5

    // Хранилище активных соединений для принудительного разрыва
    internal val activeHttpConns = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    /** Server returned FILE_NOT_FOUND — do not retry automatically. */
    private val notFoundOnServer = ConcurrentHashMap.newKeySet<String>()

    /**
     * Stays true until addToDownloadQueue is called for the name with forceRetry.
     */
    fun isNotFoundOnServer(filename: String): Boolean = notFoundOnServer.contains(filename)

    /**
     * Canonical paths resolve ".." and links. "a/../../x" lands outside the base and is rejected.
     * "" or "." resolves to the base itself and is rejected too, and any I/O error gives false.
     */
    private fun isWithinStorage(filename: String): Boolean = try {
        val base = File(storagePath, "").canonicalFile
        val target = File(storagePath, filename).canonicalFile
        target != base && target.toPath().startsWith(base.toPath())
    } catch (_: Exception) {
        false
    }

    fun addToDownloadQueue(
        filename: String,
        msgId: Long = 0,
        chatId: String? = null,
        priority: Long = System.currentTimeMillis(),
        forceRetry: Boolean = false,
        processNow: Boolean = true
    ) {
        if (filename.isEmpty()) return
        if (!isWithinStorage(filename)) {
            println("FTM: skip invalid filename $filename")
            return
        }
        // A forced retry clears the not-found mark and adds the message to the chat's preserved
        // ids. This keeps quota enforcement from cancelling or evicting it.
        if (forceRetry) {
            notFoundOnServer.remove(filename)
            if (!chatId.isNullOrEmpty() && msgId > 0) {
                chatQuotas.getOrPut(chatId) { ChatQuotaState() }.preserveMsgIds.add(msgId)
            }
        } else if (notFoundOnServer.contains(filename)) {
            println("FTM: skip not-found $filename")
            return
        }

        val file = File(storagePath, filename)
        // An already complete file needs no task. Only the message row is updated, asynchronously.
        if (file.exists()) {
            println("FTM: addToDownloadQueue $filename #$msgId file exists")
            if (msgId > 0) {
                scope.launch(Dispatchers.IO) { updateMessageOnDownloadSuccess(msgId) }
            }
            return
        }

        val partFile = File(storagePath, "$filename.part")
        val existingSize = if (partFile.exists()) partFile.length() else 0L

        // compute runs atomically per key, so concurrent adds merge into one task. Priority is
        // only ever raised: an existing 1000 with a new 2000 becomes 2000, but a new 500 leaves
        // 1000. A forced retry pins even an existing task.
        tasks.compute(filename) { _, existing ->
            if (existing != null) {
                if (msgId > 0) existing.listeners.add(msgId)
                if (priority > existing.priority) existing.priority = priority
                if (existing.chatId.isNullOrEmpty() && !chatId.isNullOrEmpty()) existing.chatId = chatId
                if (forceRetry) existing.pinned = true
                existing
            } else {
                TransferTask(
                    type = TransferType.DOWNLOAD, filename = filename, localId = msgId, priority = priority,
                    chatId = chatId, downloadedSize = existingSize, pinned = forceRetry
                ).apply {
                    if (msgId > 0) listeners.add(msgId)
                }
            }
        }
        // restoreDownloadQueue passes false so it can enqueue a batch and run processQueue once.
        if (processNow) processQueue(TransferType.DOWNLOAD)
    }

    /** Disconnect: kill active sockets and return tasks to pending. */
    fun abortActiveTransfers(reason: String = "disconnect") {
        val connCount = activeHttpConns.size
        if (connCount > 0) println("FTM: abort media ($reason) http=$connCount")
        activeHttpConns.toTypedArray().forEach {
            try { it.disconnect() } catch (_: Exception) {}
        }
        activeHttpConns.clear()
        pendingTokens.clear()
        synchronized(transferLock) {
            tasks.values.forEach { task ->
                if (task.state == TransferState.ACTIVE) {
                    task.generation++
                    task.state = TransferState.PENDING
                }
            }
        }
        updateUIProgressState()
    }

    /** Control READY: resume queues and flush outgoing messages. */
    fun onControlReady() {
        // Only the upload queue is restarted here, followed by an outgoing message check.
        processQueue(TransferType.UPLOAD)
        triggerQueueCheck()
    }

    internal fun processQueue(type: TransferType) {
        synchronized(transferLock) {
            val limit = if (type == TransferType.UPLOAD) MAX_UPLOAD_CONCURRENT else MAX_DOWNLOAD_CONCURRENT

            // The ACTIVE count is recomputed on every pass because requestFileStart returns at
            // once. With 1 active upload and 3 pending, the oldest pending one starts, the count
            // reaches 2 and the loop stops.
            while (tasks.values.count { it.type == type && it.state == TransferState.ACTIVE } < limit) {
                val pending = tasks.values.filter { it.type == type && it.state == TransferState.PENDING }
                // Downloads take the highest priority, with ties going to the later createdAt.
                // Uploads are first in, first out by createdAt.
                val task = if (type == TransferType.DOWNLOAD) {
                    // Newest first; re-adding a file can raise its priority
                    pending.maxWithOrNull(
                        compareBy<TransferTask> { it.priority }.thenBy { it.createdAt }
                    )
                } else {
                    pending.minByOrNull { it.createdAt }
                }
                if (task == null) break

                // A download already marked not found is dropped without finalizeTask, so no
                // message update happens for it here.
                if (type == TransferType.DOWNLOAD && notFoundOnServer.contains(task.filename)) {
                    tasks.remove(task.filename)
                    continue
                }

                // The task is marked ACTIVE under the lock before its coroutine starts, so the
                // next pass counts it.
                task.state = TransferState.ACTIVE
                updateUIProgressState()
                requestFileStart(task)
            }
        }
    }

    /**
     * The identity check catches a task that was removed and replaced by a new object under the
     * same name. The generation check catches an abort.
     */
    internal fun isCurrentAttempt(task: TransferTask, attemptGen: Int): Boolean =
        tasks[task.filename] === task && task.generation == attemptGen

    /**
     * A stale or no longer ACTIVE attempt is ignored, but the queue is still run so freed slots
     * get filled.
     */
    internal fun handleTransferError(task: TransferTask, attemptGen: Int) {
        if (!isCurrentAttempt(task, attemptGen) || task.state != TransferState.ACTIVE) {
            println("FTM: ignore error ${task.filename} state=${task.state}")
            processQueue(task.type)
            return
        }

        // The budget counts from task creation. A download created 61 minutes ago that fails again
        // is finalized as failed instead of retried.
        val timeElapsed = System.currentTimeMillis() - task.createdAt
        val maxDuration = if (task.type == TransferType.UPLOAD) MAX_UPLOAD_RETRY_DURATION else MAX_DOWNLOAD_RETRY_DURATION
        if (timeElapsed > maxDuration) {
            println("FTM ERROR: Transfer failed by timeout: ${task.filename}")
            scope.launch(Dispatchers.IO) { dao.insertLog(LogEntry(message = "FTM: Transfer failed by timeout: ${task.filename}")) }
            finalizeTask(task, false, attemptGen)
            return
        }

        task.retryCount++
        synchronized(transferLock) {
            // Checked again under the lock because an abort may have run since the first check.
            // RETRY_WAIT releases the slot before the delayed retry starts with the same
            // attemptGen.
            if (isCurrentAttempt(task, attemptGen) && task.state == TransferState.ACTIVE) {
                task.state = TransferState.RETRY_WAIT
            }
        }
        processQueue(task.type)

        scope.launch {
            retryTransferAfterDelay(task, attemptGen)
        }
    }

    /**
     * A stale attempt changes nothing and only refills the queue.
     */
    internal fun finalizeTask(task: TransferTask, success: Boolean, attemptGen: Int) {
        if (!isCurrentAttempt(task, attemptGen)) {
            processQueue(task.type)
            return
        }
        // On download success the .part file becomes the final file, replacing any existing file
        // of that name.
        if (task.type == TransferType.DOWNLOAD && success) {
            val finalFile = File(storagePath, task.filename)
            val partFile = File(storagePath, "${task.filename}.part")
            if (partFile.exists()) {
                if (finalFile.exists()) finalFile.delete()
                partFile.renameTo(finalFile)
            }
        }

        // The task is removed before processQueue so its slot is free for the next one. The
        // remaining work runs in finalizeTaskBody on the IO dispatcher.
        tasks.remove(task.filename)
        processQueue(task.type)
        scope.launch(Dispatchers.IO) { finalizeTaskBody(scope, task, success) }
    }

    /**
     * После полной загрузки upload-задачи — сразу проставляем attachPath.
     */
    internal suspend fun markUploadAttachmentsLoaded(localId: Long) {
        // For media messages, the file named by msg.text wins. Otherwise attachPath is used when
        // it is a real name rather than UPLOADING, COMPRESSING… or DOWNLOADING…, and that file
        // exists; its bare name is stored. When neither applies, the row is left unchanged. A
        // complex message moves to ALL_LOADED only from UPLOADING or COMPRESSING….
        val msg = dao.getMessageById(localId) ?: return
        when (msg.msgType) {
            in MEDIA_MSG_TYPES -> {
                val file = File(storagePath, msg.text)
                val storedPath = msg.attachPath?.takeIf { it.isNotBlank() && it != "UPLOADING" && !it.startsWith("COMPRESSING") && !it.startsWith("DOWNLOADING") }
                    ?.let { File(storagePath, it) }
                when {
                    file.exists() -> dao.updateAttachmentPathById(localId, msg.text)
                    storedPath != null && storedPath.exists() -> dao.updateAttachmentPathById(localId, storedPath.name)
                    else -> {}
                }
            }
            "complex" -> {
                if (msg.attachPath == "UPLOADING" || msg.attachPath?.startsWith("COMPRESSING") == true) {
                    dao.updateAttachmentPathById(localId, "ALL_LOADED")
                }
            }
        }
    }

    private fun requestFileStart(task: TransferTask) {
        // The generation is captured before launching, so an abort during the token wait makes the
        // later error call stale.
        val attemptGen = task.generation
        scope.launch {
            var requestId: Long = 0L
            // id reported by the callback, kept in case requestStreamToken fails after registering it
            var parked = 0L
            try {
                // Запрашиваем токен по файлу; колбэк кладёт (requestId, task) в pendingTokens
                requestId = requestStreamToken(task.filename, task.type == TransferType.UPLOAD) { reqId ->
                    parked = reqId
                    pendingTokens[reqId] = task
                }

                // Защита: ждем токен 10 секунд. Если не пришел — кидаем ошибку (запустится цикл retry)
                delay(TOKEN_TIMEOUT_MS)
                if (pendingTokens.remove(requestId) != null) {
                    handleTransferError(task, attemptGen)
                }
            } catch (e: Exception) {
                // requestId is still 0 if requestStreamToken threw after calling the callback, so
                // the parked id is used to drop the entry.
                val id = if (requestId != 0L) requestId else parked
                if (id != 0L) pendingTokens.remove(id)
                handleTransferError(task, attemptGen)
            }
        }
    }

    private fun resolveComplexAttachPath(files: List<FileData>): String {
        // Suppose 3 files: one on disk, one marked not found, one missing and unmarked. That gives
        // DOWNLOADING_<now>. If the missing one is also marked, the result is ALL_LOADED. If
        // nothing is on disk and all are marked, or the list is empty, the result is ERR.
        val anyExist = files.any { File(storagePath, it.name).exists() }
        val stillWanted = files.any {
            !notFoundOnServer.contains(it.name) && !File(storagePath, it.name).exists()
        }
        return when {
            stillWanted -> "DOWNLOADING_${System.currentTimeMillis()}"
            anyExist -> "ALL_LOADED"
            else -> "ERR"
        }
    }

    internal suspend fun updateMessageOnDownloadSuccess(msgId: Long) {
        if (msgId <= 0) return
        val msg = dao.getMessageById(msgId) ?: return
        println("FTM: Updating success status for msg $msgId (type: ${msg.msgType})")

        // A single-file message is checked against disk. If the file is missing the row becomes
        // ERR and the quota check is skipped.
        if (msg.msgType != "complex") {
            val file = File(storagePath, msg.text)
            if (file.exists()) {
                println("FTM: File loaded for msg $msgId: ${file.name}")
                dao.updateAttachmentPathById(msgId, file.name)
            } else {
                println("FTM ERROR: File theoretically loaded but not found: ${msg.text}")
                dao.updateAttachmentPathById(msgId, "ERR")
                return
            }
        } else {
            val payload = PayloadHelper.fromJson(msg.text) ?: return
            val files = payload.files ?: emptyList()
            val newState = resolveComplexAttachPath(files)
            // The row is written only when the state changes, and the quota check runs only once
            // every file has settled as ALL_LOADED.
            if (msg.attachPath != newState) {
                dao.updateAttachmentPathById(msgId, newState)
            }
            if (newState != "ALL_LOADED") {
                println("FTM: Complex msg $msgId status=$newState")
                return
            }
            println("FTM: Complex msg $msgId settled (ALL_LOADED)")
        }
        scope.launch(Dispatchers.IO) {
            maybeEnforceChatQuota(msg.chatId)
        }
    }

    /**
     * sizeLimit[МБ]: считаем размер диска; при ≥лимита — ошибка старым, удалить старые файлы.
     */
    private suspend fun maybeEnforceChatQuota(chatId: String) {
        // A chat with no contact or a sizeLimit of 0 or less has no quota.
        val contact = dao.getContact(chatId) ?: return
        val limitMb = contact.sizeLimit
        if (limitMb <= 0) return
        // Converting to Long first avoids Int overflow: 3000 MB is 3,145,728,000 bytes, which is
        // above Int.MAX_VALUE.
        val limitBytes = limitMb.toLong() * 1024L * 1024L
        val quota = chatQuotas.getOrPut(chatId) { ChatQuotaState() }
        quota.successSinceCheck++
        val needRecount = quota.usageBytes < 0 || quota.successSinceCheck >= QUOTA_CHECK_EVERY_N
        if (!needRecount) {
            scheduleAutoCleanup(dao, scope, chatId)
            return
        }
        quota.successSinceCheck = 0
        quota.usageBytes = computeChatOnDiskBytes(dao, chatId)
        println("FTM: Quota check $chatId usage=${quota.usageBytes / (1024 * 1024)}MB limit=${limitMb}MB")

        // Below the limit, manual retries no longer need protection, so the preserved ids are
        // cleared.
        if (quota.usageBytes < limitBytes) {
            quota.preserveMsgIds.clear()
            scheduleAutoCleanup(dao, scope, chatId)
            return
        }

        println("FTM: Chat $chatId at sizeLimit — ERR older pending, evict old files")
        // At or over the limit, older queued downloads are stopped, cleanup runs with the
        // preserved ids spared, and usage is recounted.
        stopOlderPendingDownloadsForChat(chatId)
        performAutoCleanup(dao, chatId, quota.preserveMsgIds)
        quota.usageBytes = computeChatOnDiskBytes(dao, chatId)
    }

    /** Cancel older pending downloads (keep manually retried ids). */
    private suspend fun stopOlderPendingDownloadsForChat(chatId: String) {
        // The oldest on-disk media timestamp is the cutoff, and with none nothing is stopped.
        // Message ids of ACTIVE downloads are collected so their rows are not marked.
        val oldestOnDisk = oldestOnDiskMediaTimestamp(dao, chatId) ?: return
        val preserve = chatQuotas[chatId]?.preserveMsgIds ?: emptySet<Long>()
        val uploadsDir = File(storagePath)
        val removedFiles = mutableListOf<String>()
        val activeMsgIds = mutableSetOf<Long>()
        synchronized(transferLock) {
            tasks.values.forEach { t ->
                if (t.type == TransferType.DOWNLOAD && t.chatId == chatId &&
                    t.state == TransferState.ACTIVE
                ) {
                    activeMsgIds.add(t.localId)
                    activeMsgIds.addAll(t.listeners)
                }
            }
            // Only non-ACTIVE, unpinned, unpreserved downloads of this chat older than the cutoff
            // go. With a cutoff of 1000, a task with priority 900 is removed and one with 1100
            // stays.
            val toRemove = tasks.values.filter { t ->
                t.type == TransferType.DOWNLOAD &&
                    t.state != TransferState.ACTIVE &&
                    t.chatId == chatId &&
                    !t.pinned &&
                    t.priority < oldestOnDisk &&
                    !preserve.contains(t.localId) &&
                    t.listeners.none { preserve.contains(it) }
            }
            toRemove.forEach { task ->
                tasks.remove(task.filename)
                removedFiles.add(task.filename)
            }
            updateUIProgressState()
        }
        if (removedFiles.isNotEmpty()) {
            println("FTM: Cancelled ${removedFiles.size} older pending downloads for $chatId")
        }

        // Pending rows are filtered by their own timestamp, which also covers messages whose tasks
        // were just removed.
        val pending = dao.getPendingDownloadsForChat(chatId)
        val toMark = pending.filter { msg ->
            msg.timestamp < oldestOnDisk &&
                !preserve.contains(msg.localId) &&
                msg.localId !in activeMsgIds
        }
        if (toMark.isEmpty()) return

        markMessagesMediaUnavailable(dao, uploadsDir, toMark.map { it.localId })
        dao.updateLastMessageForChat(chatId)
        println("FTM: Marked ${toMark.size} undownloaded media as ERR for $chatId")
    }

    internal suspend fun updateMessageOnDownloadError(msgId: Long, failedFilename: String) {
        if (msgId <= 0) return
        val msg = dao.getMessageById(msgId) ?: return
        println("FTM WARNING: Processing error for msg $msgId due to file $failedFilename")
        // A single-file message fails outright. A complex one is recomputed and always written, so
        // one failed file can still leave it DOWNLOADING or ALL_LOADED.
        if (msg.msgType != "complex") {
            println("FTM ERROR: Legacy msg $msgId failed completely")
            dao.updateAttachmentPathById(msgId, "ERR")
        } else {
            val payload = PayloadHelper.fromJson(msg.text) ?: return
            val files = payload.files ?: emptyList()
            val newState = resolveComplexAttachPath(files)
            println("FTM: Complex msg $msgId after fail $failedFilename -> $newState")
            dao.updateAttachmentPathById(msgId, newState)
        }
    }

    fun onTokenReceived(requestId: Long, token: String) {
        // Ищем таск по requestId; после таймаута токена его уже нет в pendingTokens
        val task = pendingTokens.remove(requestId) ?: return
        // If the task was replaced or aborted back to PENDING, the token is discarded and the
        // queue is run instead.
        if (tasks[task.filename] === task && task.state == TransferState.ACTIVE) {
            when (task.type) {
                TransferType.DOWNLOAD -> startDownloadWithToken(task, token)
                TransferType.UPLOAD -> startUploadWithToken(task, token)
            }
        } else {
            processQueue(task.type)
        }
    }

    private fun startDownloadWithToken(task: TransferTask, token: String) {
        // The generation is read at token time and passed along, so an abort during the transfer
        // is seen by its callbacks.
        val attemptGen = task.generation
        scope.launch(Dispatchers.IO) { downloadWithToken(token, task, attemptGen) }
    }

    private fun startUploadWithToken(task: TransferTask, token: String) {
        val attemptGen = task.generation
        scope.launch(Dispatchers.IO) { uploadWithToken(token, task, attemptGen) }
    }

    internal fun handleFileNotFound(task: TransferTask, attemptGen: Int) {
        if (!isCurrentAttempt(task, attemptGen)) {
            processQueue(task.type)
            return
        }
        // Стираем кривой partфайл если его создали
        File(storagePath, "${task.filename}.part").delete()

        notFoundOnServer.add(task.filename)
        println("FTM ERROR: File not found on server: ${task.filename}")
        finalizeTask(task, false, attemptGen)
    }

    internal fun hasPendingUploadsForMessage(localId: Long): Boolean {
        if (localId <= 0) return false
        // Matches tasks of either type, but only by localId; listeners are not checked.
        return tasks.values.any { it.localId == localId }
    }

    fun enqueueUpload(
        target: String,
        file: File,
        filename: String,
        msgType: String,
        localId: Long,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        println("FTM: enqueueUpload $filename")
        val task = TransferTask(
            type = TransferType.UPLOAD,
            filename = filename,
            localId = localId,
            file = file,
            target = target,
            onComplete = onComplete
        )

        // If a task with the same filename already exists, the new task and its onComplete are
        // dropped.
        if (tasks.putIfAbsent(filename, task) == null) {
            processQueue(TransferType.UPLOAD)
        } else {
            println("FTM: Upload for $filename already in queue")
        }
    }

    /** Enqueue many upload tasks at once. */
    fun enqueueUploads(newTasks: List<TransferTask>) {
        // processQueue runs once after the whole batch, and only if at least one task was new.
        var added = false
        newTasks.forEach { task ->
            if (tasks.putIfAbsent(task.filename, task) == null) {
                println("FTM: enqueueUpload ${task.filename}")
                added = true
            }
        }
        if (added) processQueue(TransferType.UPLOAD)
    }

    fun triggerQueueCheck() { scope.launch { checkOutgoingQueue() } }

    internal suspend fun checkOutgoingQueue() {
        if (!isUploadInitialized) return

        checkMutex.withLock {
            // Messages with status 5, a send in flight or a queued transfer are skipped. Types
            // outside the listed set are never sent from here.
            dao.getPendingMessages().forEach { msg ->
                if (sendingMessageIds.contains(msg.localId)) return@forEach
                if (msg.status == 5) return@forEach
                // Wait until all uploads of this message finish before sending it
                if (hasPendingUploadsForMessage(msg.localId)) return@forEach

                // Edit, delete and reaction commands carry no file, so they are ready at once.
                val isContentReady = (msg.msgType == "text" || msg.msgType == "complex") ||
                        (listOf("image", "video", "voice", "file", "edit", "delete", "reaction").contains(msg.msgType))

                if (isContentReady) {
                    // The id is reserved before sending so a concurrent check skips it. A failed
                    // send frees it for the next check; a successful one keeps it until
                    // onMessageAck.
                    sendingMessageIds.add(msg.localId)
                    println("FTM: Message ready. Sending MSG packet for localId=${msg.localId}")
                    if (!sendMessage(ProtoMaps.toSendMessage(msg))) sendingMessageIds.remove(msg.localId)
                }
            }
        }
    }

    fun onMessageAck(localId: Long) { sendingMessageIds.remove(localId) }

    /** Rebuilds the upload queue from pending messages, then lets checkOutgoingQueue run. */
    fun restoreUploadQueue() {
        scope.launch(Dispatchers.IO) {
            val pendingMessages = dao.getPendingMessages()
            val batchTasks = mutableListOf<TransferTask>()

            pendingMessages.forEach { msg ->
                if (msg.status == 5 || msg.msgType == "text") return@forEach

                if (msg.msgType == "complex") {
                    // A complex message gets one task per attachment still on disk; missing files
                    // are skipped.
                    PayloadHelper.fromJson(msg.text)?.files?.forEach { fData ->
                        val file = File(storagePath, fData.name)
                        if (file.exists()) {
                            batchTasks.add(
                                TransferTask(
                                    type = TransferType.UPLOAD, filename = fData.name, localId = msg.localId,
                                    file = file, target = msg.chatId
                                )
                            )
                        }
                    }
                } else if (msg.msgType in MEDIA_MSG_TYPES) {
                    // Prefer the stored attachPath file, fall back to msg.text
                    val attachName = msg.attachPath ?: ""
                    // An empty attachPath resolves to the storage directory itself, which exists,
                    // so only a regular file is taken from that path name.
                    val file = File(storagePath, attachName).let { if (it.isFile) it else File(storagePath, msg.text) }
                    // The task key is msg.text even when the bytes come from the attachPath file.
                    if (file.exists()) {
                        batchTasks.add(
                            TransferTask(
                                type = TransferType.UPLOAD, filename = msg.text,
                                localId = msg.localId, file = file, target = msg.chatId
                            )
                        )
                    }
                }
            }
            if (batchTasks.isNotEmpty()) enqueueUploads(batchTasks)

            // Set only after the tasks are queued, so the check that follows holds back messages
            // that still have uploads.
            isUploadInitialized = true
            triggerQueueCheck()
        }
    }

    /** Enqueue missing attachments, then process newest pending first. */
    fun restoreDownloadQueue() {
        scope.launch(Dispatchers.IO) {
            val pending = dao.getPendingDownloads()
            if (pending.isEmpty()) {
                processQueue(TransferType.DOWNLOAD)
                return@launch
            }
            val snaps = HashMap<String, ChatSnap>()
            val errIds = mutableListOf<Long>()
            val evictChats = mutableSetOf<String>()
            var enqueued = 0

            for (msg in pending) {
                // Each chat's snapshot is taken once per restore and is not updated as messages
                // are enqueued.
                val limitMb = dao.getContact(msg.chatId)?.sizeLimit ?: 0
                if (limitMb > 0) {
                    val snap = snaps.getOrPut(msg.chatId) {
                        ChatSnap(
                            limitMb * 1024L * 1024L,
                            computeChatOnDiskBytes(dao, msg.chatId),
                            oldestOnDiskMediaTimestamp(dao, msg.chatId)
                        )
                    }
                    // Suppose the limit is 100 MB, usage 120 MB and the oldest file on disk has
                    // timestamp 5000. A message at 4000 is marked ERR, while one at 6000 is
                    // enqueued and its chat is queued for cleanup. Under the limit, everything is
                    // enqueued.
                    if (snap.usage >= snap.limitBytes && snap.oldestOnDisk != null && msg.timestamp < snap.oldestOnDisk) {
                        errIds.add(msg.localId)
                        continue
                    }
                    if (snap.usage >= snap.limitBytes) evictChats.add(msg.chatId)
                }

                if (msg.msgType == "complex") {
                    PayloadHelper.fromJson(msg.text)?.files?.forEach { fData ->
                        if (!notFoundOnServer.contains(fData.name)) {
                            addToDownloadQueue(fData.name, msg.localId, msg.chatId, msg.timestamp, processNow = false)
                            enqueued++
                        }
                    }
                } else if (!notFoundOnServer.contains(msg.text)) {
                    addToDownloadQueue(msg.text, msg.localId, msg.chatId, msg.timestamp, processNow = false)
                    enqueued++
                }
            }

            if (errIds.isNotEmpty()) {
                // Only chats that had messages marked ERR get their last message refreshed.
                val byChat = pending.filter { it.localId in errIds.toSet() }.groupBy { it.chatId }
                markMessagesMediaUnavailable(dao, File(storagePath), errIds)
                byChat.keys.forEach { dao.updateLastMessageForChat(it) }
                println("FTM: restoreDownloadQueue ERR ${errIds.size} older pending, enqueued=$enqueued")
            } else {
                println("FTM: restoreDownloadQueue enqueued=$enqueued (newest-first)")
            }
            evictChats.forEach { chatId ->
                performAutoCleanup(dao, chatId, chatQuotas[chatId]?.preserveMsgIds ?: emptySet())
            }
            // One processQueue after the batch starts the newest downloads first.
            processQueue(TransferType.DOWNLOAD)
        }
    }

    fun resetState() {
        // Aborting first disconnects sockets and bumps generations before the maps are cleared.
        // The not-found set is not cleared.
        abortActiveTransfers("reset")
        synchronized(transferLock) {
            tasks.clear()
            pendingTokens.clear()
            sendingMessageIds.clear()
            // After a reset, restoreUploadQueue must run again before any outgoing message is
            // sent.
            isUploadInitialized = false
            chatQuotas.clear()
            updateUIProgressState()
        }
        println("FTM: All transfer states have been reset")
    }

    internal fun updateUIProgressState() {
        // Counts every task in the map, whatever its type or state.
        activeTransfersCount.value = tasks.size
    }
}
