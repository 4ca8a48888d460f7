/*
 * Keeps one encrypted control connection alive and turns its traffic into local state.
 * keepAliveLoop owns the link: while it is down and reconnecting is allowed it resumes the old
 * session or connects and sends Auth or Register, and the AuthResult reply, through
 * handleAuthResult and onOnline, marks the client authed and queues a global forward history sync.
 * Envelopes queued on incomingPacketChannel are dispatched one at a time, in arrival order, by a
 * single processor coroutine. Message envelopes go through processMessages, which writes rows and
 * returns actions that runActions carries out; other envelopes become database writes or emits on
 * the companion flows. History pages are fetched one request at a time by syncWorker, which pairs
 * each request id with a CompletableDeferred that handleBatch completes, or that failPendingSyncs
 * completes with null when the link goes.
 */
package network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import data.AppDatabase
import data.MEDIA_MSG_TYPES
import data.MessageAction
import data.MessageEntity
import data.MessageSessionContext
import data.MessengerDao
import data.PacketsProcessResult
import data.TabMember
import data.UserTab
import fury.v3.Fury3
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import utils.ActionHelper
import utils.EditDeletePayload
import utils.MessagePreviewHelper
import utils.PayloadHelper
import utils.Prefs
import utils.RecommendationItem
import utils.SearchHit
import utils.deleteMessageFiles
import network.retryDownload as requeueDownload

/**
 * Client of the Fury3 control channel: keeps one SecureNetLayer connection up (connect, resume,
 * reconnect), logs in or registers, answers keep-alives, sends the RPCs the UI asks for and turns
 * every envelope the server pushes into database writes, CallManager / FileTransferManager calls
 * and the companion flows the view model collects.
 */
class NetworkClient(val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) {

    /**
     * Process-wide state shared with the view model. The flows have no replay: a value emitted
     * while nobody collects is lost, and once a slow collector's buffer is full, emit suspends,
     * which holds up the packet processor that emits most of them.
     */
    companion object {
        /**
         * Lets the rest of the app reach the running client; setActiveService is the only writer
         * here.
         */
        @Volatile var activeService: NetworkClient? = null

        /**
         * The var above already generates a JVM setter named setActiveService, so this function
         * needs another JVM name to avoid a clash.
         */
        @JvmName("registerActiveService")
        fun setActiveService(client: NetworkClient) { activeService = client }

        // Credentials for the next connect, set by the view model (login or registration).
        @Volatile var auth_login: String? = null
        /**
         * Used before the stored pass in connectOnce; rewritten on AUTH_OK and when a password
         * change succeeds.
         */
        @Volatile var auth_pass: String? = null
        /**
         * When non-null, connectOnce skips resume and sends Register with it instead of Auth;
         * cleared on AUTH_OK.
         */
        @Volatile var reg_pass: String? = null
        /**
         * Sent as 0 when null.
         */
        @Volatile var reg_birth_year: Int? = null

        /**
         * Server description of the last refused auth, or null when it sent an empty one; cleared
         * on AUTH_OK.
         */
        @Volatile var lastFailDescription: String? = null

        /**
         * Clears the registration birth year together with the last failure text.
         */
        fun clearBirthYearState() {
            reg_birth_year = null
            lastFailDescription = null
        }

        /**
         * Compose state, so readers recompose when it flips; set by a VERSION_DEPRECATED auth code
         * or server notice and never cleared in this class.
         */
        var versionDeprecated by mutableStateOf(false)
        /**
         * Overwritten from every AUTH_OK and raised by a NOTICE_FORCE_UPDATE notice.
         */
        var forceUpdateAvailable by mutableStateOf(false)

        /** Group id -> server id of the invite it was opened with, used when joining later. */
        val pendingGroupInvites = ConcurrentHashMap<String, Long>()

        /**
         * Holds "Offline", "Connecting", "Connected" (socket up, auth sent), "Online" (authed) or
         * the name of an auth failure code such as "AUTH_FAIL"; syncWorker waits for "Online".
         */
        val connectionState = MutableStateFlow("Offline")
        /** >0 messages to sync, <0 unknown count, 0 no sync running. */
        val syncEvent = MutableStateFlow(0L)
        /** Messages stored per processed sync page. */
        val syncProgressEvent = MutableSharedFlow<Int>(extraBufferCapacity = 64)
        /** One event per incoming message that asks for a notification. */
        val incomingMessageEvent = MutableSharedFlow<MessageAction.ShowNotification>(extraBufferCapacity = 64)
        /**
         * Emitted with false for each TYPING_EVENT and with true and an empty action for each
         * stored live message from someone else.
         */
        val typingEvent = MutableSharedFlow<TypingNotice>(extraBufferCapacity = 64)
        /**
         * One CheckUserResult per reply to checkUser.
         */
        val userCheckResult = MutableSharedFlow<Fury3.CheckUserResult>(extraBufferCapacity = 16)
        /**
         * (group id, members) from each GROUP_INFO envelope.
         */
        val groupMembersResult = MutableSharedFlow<Pair<String, List<GroupMemberInfo>>>(extraBufferCapacity = 16)
        /** (login, role) of a member whose role changed. */
        val userRoleResult = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 16)
        /**
         * Message text of each GROUP_ACTION_RESULT.
         */
        val groupActionStatus = MutableSharedFlow<String>(extraBufferCapacity = 16)
        /** A group this client deleted is gone. */
        val groupDeletedEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
        /** A group was deleted by someone else. */
        val groupRemovedEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
        /**
         * Target of a CHAT_DELETED envelope, emitted after its rows are deleted.
         */
        val chatDeletedEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
        /**
         * Reason of a refused join, or the group id when the reason is empty.
         */
        val joinDeniedEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
        /**
         * Text of each PROPOSE_BAN_NOTICE.
         */
        val proposeBanToast = MutableSharedFlow<String>(extraBufferCapacity = 16)
        val recommendationsResult = MutableSharedFlow<List<RecommendationItem>>(extraBufferCapacity = 4)
        /**
         * (total count, hits) of a search reply.
         */
        val searchResult = MutableSharedFlow<Pair<Int, List<SearchHit>>>(extraBufferCapacity = 4)
        /**
         * Raw status string of a password change reply, emitted whether or not it succeeded.
         */
        val passwordChangeResult = MutableSharedFlow<String>(extraBufferCapacity = 4)
        /**
         * Text of server notices whose kind has no special handling.
         */
        val toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
        /**
         * Text of an access-denied notice, or the error of a refused message ack.
         */
        val accessDeniedEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)

        private const val TAG = "NetworkService"
        /**
         * A link whose pong is not back this long after the ping is closed.
         */
        private const val PONG_TIMEOUT_MS = 20_000L
        /**
         * Messages asked for in one history page.
         */
        private const val SYNC_PAGE = 100
        /**
         * Wait for one page; on timeout the job ends without further pages.
         */
        private const val SYNC_TIMEOUT_MS = 30_000L
    }

    // --- transport state, shared with ReadLoop / ReadLoopCleanup ---
    val netLayer = SecureNetLayer()
    /**
     * Raised by each new connection and by disconnect and a refused auth; readLoop is launched
     * with the value current at connect.
     */
    @Volatile var connEpoch = 0
    /**
     * Seq of the ping awaiting its pong, 0 when none; reset on every connect and socket close so a
     * ping of the old link cannot time out the new one.
     */
    @Volatile var waitingPingSeq = 0L
    /**
     * Off until enableReconnect; turned off by disconnect, a refused auth or missing credentials.
     */
    @Volatile var autoReconnectEnabled = false
    /**
     * True only while a global ("" chat) sync job runs; gates the sync flows and makes non-live
     * batches count as sync-active, which suppresses notifications.
     */
    @Volatile var syncInProgress = false
    /**
     * Conflated, so several pokes before the loop wakes collapse into one wake-up.
     */
    val keepAlivePoker = Channel<Unit>(Channel.CONFLATED)
    /**
     * Unlimited, so the producer never suspends on a slow processor.
     */
    val incomingPacketChannel = Channel<Fury3.Envelope>(Channel.UNLIMITED)

    /**
     * Looked up on every access rather than cached.
     */
    val dao: MessengerDao get() = AppDatabase.getDatabase().dao()

    /**
     * Uploads go under GlobalState.uploadsDir, or under .fury_messenger/uploads in the user home
     * when that is null.
     */
    val fileTransferManager = FileTransferManager(
        scope,
        sendMessage = { sendMessageRpc(it) },
        requestStreamToken = { name, upload, before ->
            streamTokenRequest(name, upload, before) ?: throw IOException("stream token request not sent")
        },
        storagePath = (GlobalState.uploadsDir ?: File(System.getProperty("user.home"), ".fury_messenger/uploads")).absolutePath
    )

    /**
     * The send is launched, so CallManager's callback returns at once and never sees whether it
     * went out.
     */
    val callManager = CallManager(scope, sendRpc = { b -> scope.launch { sendRpc(b) } })

    /**
     * One counter for request ids, ping seqs and sync ids; the first value is 1, so 0 can mean "no
     * ping pending".
     */
    private val reqIds = AtomicLong(0)
    /**
     * Default 25 s until the server suggests one; noteServerInterval keeps it in 5..60.
     */
    @Volatile private var pingIntervalSec = 25
    @Volatile private var lastPingAt = 0L
    /**
     * Pings are only sent while true; set by onOnline, cleared on every teardown and refused auth.
     */
    @Volatile private var authed = false
    /**
     * Password of the attempt in flight; it is what AUTH_OK stores in Prefs, so it must be set
     * before Auth or Register is sent.
     */
    @Volatile private var sessionPass: String? = null
    /**
     * Password asked for by the last changePassword, applied only when the server confirms.
     */
    @Volatile private var requestedPass: String? = null
    /**
     * Highest stored server id at the last AUTH_OK; messages with ids at or below it raise no
     * notification.
     */
    @Volatile private var silenceThreshold = 0L
    /**
     * Per group, the server id of the first message that created the group contact; acts as that
     * group's notification threshold.
     */
    private val groupThresholds = ConcurrentHashMap<String, Long>()
    /**
     * Groups this client asked to delete, so their GROUP_DELETED reply goes to groupDeletedEvent
     * instead of groupRemovedEvent.
     */
    private val ownGroupDeletes = ConcurrentHashMap.newKeySet<String>()

    /**
     * inviteSrvId is 0 when the sync is not tied to an invite.
     */
    private data class SyncJob(val chatId: String, val mode: Fury3.ChatSyncMode, val inviteSrvId: Long)
    private val syncQueue = Channel<SyncJob>(Channel.UNLIMITED)
    /**
     * Request id to the deferred its page reply completes; entries live only while runSyncJob
     * waits.
     */
    private val pendingSyncs = ConcurrentHashMap<Long, CompletableDeferred<Fury3.MessageBatch?>>()
    /**
     * Total announced by the last SYNC_STATE; progress events are emitted only while it is above
     * 0.
     */
    @Volatile private var pendingSyncTotal = 0L

    // ------------------------------------------------------------------
    // Connection manager
    // ------------------------------------------------------------------

    fun start() {
        scope.launch { runKeepAlive() }
        runPacketProcessor()
        // Consumes syncQueue for the life of the scope, one job at a time.
        scope.launch { syncWorker() }
    }

    fun enableReconnect() {
        // Setting the flag alone would wait out the loop's current delay; the poke makes it try
        // now.
        autoReconnectEnabled = true
        keepAlivePoker.trySend(Unit)
    }

    /**
     * Full logout of the transport: unlike disconnectSocket it stops reconnecting and wipes the
     * session key, so the next connect starts a new session instead of resuming.
     */
    fun disconnect() {
        autoReconnectEnabled = false
        authed = false
        // Raising the epoch marks the read loop of the closed link as outdated.
        connEpoch++
        netLayer.wipeSession()
        fileTransferManager.resetState()
        failPendingSyncs()
        connectionState.value = "Offline"
    }

    /** Closes the socket only; the session key stays so the next connect can resume. */
    suspend fun disconnectSocket() {
        // Keeps autoReconnectEnabled as it is, so keepAliveLoop reconnects and can resume on its
        // next pass.
        netLayer.close()
        authed = false
        waitingPingSeq = 0
        fileTransferManager.abortActiveTransfers()
        // Completes waiting sync pages with null, so runSyncJob returns now instead of after
        // SYNC_TIMEOUT_MS.
        failPendingSyncs()
        resetChatSyncTransportState()
        // Only link states fall back to "Offline"; an auth failure name stays visible to the UI.
        if (connectionState.value in setOf("Online", "Connected", "Connecting")) connectionState.value = "Offline"
    }

    /**
     * Both checks are needed: a socket without a finished handshake cannot carry encrypted
     * envelopes.
     */
    private fun linkUp(): Boolean = netLayer.isConnected() && netLayer.isHandshakeComplete

    /**
     * Connection manager and keep-alive in one loop: while reconnecting is enabled and the link is
     * down it connects (with back-off); while the link is up it pings every interval and drops a
     * link whose pong does not come back. keepAlivePoker wakes it at once.
     */
    suspend fun keepAliveLoop() {
        // Consecutive failed connect attempts; only drives the back-off below.
        var failures = 0
        while (currentCoroutineContext().isActive) {
            try {
                if (!linkUp()) {
                    if (autoReconnectEnabled) {
                        // A true result only means the request went out; whether login succeeds is
                        // settled later by handleAuthResult.
                        if (connectOnce()) failures = 0 else failures++
                    }
                } else if (authed) {
                    val now = System.currentTimeMillis()
                    // Closing makes linkUp false, so the next pass reconnects if reconnecting is
                    // on.
                    if (waitingPingSeq != 0L && now - lastPingAt > PONG_TIMEOUT_MS) {
                        Log.d(TAG, "pong timeout, dropping the link")
                        netLayer.close()
                    } else if (waitingPingSeq == 0L && now - lastPingAt >= pingIntervalSec * 1000L) {
                        val seq = reqIds.incrementAndGet()
                        waitingPingSeq = seq
                        lastPingAt = now
                        sendRpc { ping = Fury3.Ping.newBuilder().setSeq(seq).setIntervalSec(pingIntervalSec).build() }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "keepAliveLoop: ${e.message}", e)
            }
            // Back-off doubles per failure from 2 s: 1 failure waits 2000 ms, 2 wait 4000, 4 wait
            // 16000, and 5 or more give 1000 shl 5 = 32000, capped at 30000; with no failures the
            // loop ticks every second.
            val wait = if (failures > 0) minOf(1000L shl minOf(failures, 5), 30_000L) else 1000L
            // A poke ends the wait early; the timeout just returns null and the loop goes round.
            withTimeoutOrNull(wait) { keepAlivePoker.receive() }
        }
    }

    private suspend fun connectOnce(): Boolean {
        // View model values win over what was saved after the last successful login.
        val login = auth_login ?: Prefs.getString("login")
        val pass = auth_pass ?: Prefs.getString("pass")
        val regPass = reg_pass
        // Registration needs only reg_pass; log-in needs a stored or given password. Without them
        // reconnecting stops, so the loop does not spin.
        if (login.isNullOrEmpty() || (regPass == null && pass.isNullOrEmpty())) {
            autoReconnectEnabled = false
            return false
        }
        connectionState.value = "Connecting"
        val server = Config.currentServer()
        var resumed = false
        // A pending registration never resumes, because it must send Register on a new session.
        if (netLayer.canResume && regPass == null) {
            when (netLayer.resume(server.SERVER_IP, server.SERVER_PORT)) {
                SecureNetLayer.ResumeOutcome.OK -> resumed = true
                SecureNetLayer.ResumeOutcome.REJECTED -> Log.d(TAG, "resume rejected, new session")
                // Network failure: the next attempt goes to the next configured server.
                SecureNetLayer.ResumeOutcome.IO_ERROR -> {
                    Config.setNextServer()
                    connectionState.value = "Offline"
                    return false
                }
            }
        }
        // Reached when there was nothing to resume, resume was rejected or a registration is
        // pending.
        if (!resumed && !netLayer.connect(server.SERVER_IP, server.SERVER_PORT)) {
            Config.setNextServer()
            connectionState.value = "Offline"
            return false
        }
        // The epoch is raised before the read loop starts, so that loop is handed the new value.
        val epoch = ++connEpoch
        waitingPingSeq = 0
        // Counts from now, so the first ping goes out one full interval after connecting.
        lastPingAt = System.currentTimeMillis()
        scope.launch(Dispatchers.IO) { readLoop(this@NetworkClient, epoch) }
        // A resumed session is already authenticated server-side, so no Auth is sent and onOnline
        // runs directly.
        if (resumed) {
            Log.d(TAG, "session resumed")
            onOnline()
            return true
        }
        connectionState.value = "Connected"
        // Set before the request goes out: the reply may be handled before sendRpc returns.
        sessionPass = regPass ?: pass
        // Register carries the stored nickname ("" when none) and birth year 0 when none was
        // given.
        val sent = if (regPass != null) {
            sendRpc {
                register = Fury3.Register.newBuilder()
                    .setLogin(login).setPassword(regPass)
                    .setNickname(Prefs.getString("nickname", "") ?: "")
                    .setBirthYear(reg_birth_year ?: 0)
                    .setHwId(GlobalState.hwId).setAppVersion(GlobalState.AppVer).build()
            }
        } else {
            sendRpc {
                auth = Fury3.Auth.newBuilder()
                    .setLogin(login).setPassword(pass)
                    .setHwId(GlobalState.hwId).setAppVersion(GlobalState.AppVer).build()
            }
        }
        // False means the link went down before the request could be sent; the loop counts it as a
        // failure.
        return sent
    }

    private suspend fun handleAuthResult(r: Fury3.AuthResult) {
        when (r.code) {
            Fury3.AuthCode.AUTH_OK -> {
                // An empty login in the reply falls back to the one used for the attempt, then to
                // "".
                val login = r.login.ifEmpty { auth_login ?: Prefs.getString("login") ?: "" }
                // "" only when sessionPass was never set, which connectOnce does before sending.
                val pass = sessionPass ?: ""
                Prefs.putString("login", login)
                Prefs.putString("pass", pass)
                Prefs.putBoolean("auth", true)
                if (r.nickname.isNotEmpty()) Prefs.putString("nickname", r.nickname)
                if (r.avatar.isNotEmpty()) Prefs.putString("my_avatar", r.avatar)
                // A finished registration logs in with the same password from now on.
                auth_login = login
                auth_pass = pass
                reg_pass = null
                reg_birth_year = null
                lastFailDescription = null
                GlobalState.myLogin = login
                // Keeps the session id so later reconnects can try resume instead of a full
                // log-in.
                netLayer.rememberSession(r.sessionId)
                forceUpdateAvailable = r.forceUpdate
                // Example: with server ids up to 500 stored at log-in, a later-arriving message
                // 480 stays silent while 501 can notify.
                silenceThreshold = withContext(Dispatchers.IO) { dao.getMaxServerId() }
                onOnline()
            }
            else -> {
                // Any code not listed is reported as "AUTH_FAIL".
                val state = when (r.code) {
                    Fury3.AuthCode.AUTH_FAIL -> "AUTH_FAIL"
                    Fury3.AuthCode.REG_FAIL_EXISTS -> "REG_FAIL_EXISTS"
                    Fury3.AuthCode.REG_FAIL_DB -> "REG_FAIL_DB"
                    Fury3.AuthCode.FAIL_VALIDATION -> "FAIL_VALIDATION"
                    Fury3.AuthCode.VERSION_DEPRECATED -> { versionDeprecated = true; "VERSION_DEPRECATED" }
                    else -> "AUTH_FAIL"
                }
                lastFailDescription = r.description.ifEmpty { null }
                // A refused log-in is not retried until the user tries again.
                autoReconnectEnabled = false
                authed = false
                // Same teardown as disconnect except the socket and transfers are left alone; the
                // raised epoch marks the current read loop as outdated.
                connEpoch++
                netLayer.wipeSession()
                connectionState.value = state
            }
        }
    }

    /**
     * Runs after both AUTH_OK and a resume, so every time the link comes up the transfer queues
     * restart and a global forward sync is queued.
     */
    private fun onOnline() {
        authed = true
        connectionState.value = "Online"
        fileTransferManager.restoreUploadQueue()
        fileTransferManager.restoreDownloadQueue()
        fileTransferManager.onControlReady()
        enqueueChatSync("", "forward")
    }

    // ------------------------------------------------------------------
    // RPC
    // ------------------------------------------------------------------

    suspend fun sendRpc(block: Fury3.Envelope.Builder.() -> Unit): Boolean = sendEnvelope(reqIds.incrementAndGet(), block)

    /**
     * Nothing is built or sent while the link is down; a send error is logged and reported as
     * false without closing the link.
     */
    private suspend fun sendEnvelope(reqId: Long, block: Fury3.Envelope.Builder.() -> Unit): Boolean {
        if (!linkUp()) return false
        return try {
            val env = Fury3.Envelope.newBuilder().setReqId(reqId).apply(block).build()
            netLayer.sendEncrypted(env.toByteArray())
            true
        } catch (e: Exception) {
            Log.d(TAG, "send failed: ${e.message}")
            false
        }
    }

    /**
     * Fire and forget: the result is dropped, and a request made while offline is lost, not
     * queued.
     */
    private fun rpc(block: Fury3.Envelope.Builder.() -> Unit) {
        scope.launch { sendRpc(block) }
    }

    /** onIdReady gets the request id before the request leaves, because the reply may come first. */
    suspend fun requestStreamToken(filename: String, isUpload: Boolean, onIdReady: (Long) -> Unit): Long? {
        // The id is handed out before sending so FileTransferManager can match a STREAM_TOKEN
        // reply that arrives before sendEnvelope returns.
        val id = reqIds.incrementAndGet()
        onIdReady(id)
        val sent = sendEnvelope(id) {
            streamTokenRequest = Fury3.StreamTokenRequest.newBuilder().setFilename(filename).setUpload(isUpload).build()
        }
        // Null when the link was down or the send failed, so no reply will come for the id already
        // handed to onIdReady.
        return if (sent) id else null
    }

    fun noteServerInterval(sec: Int) {
        // Example: 3 becomes 5, 120 becomes 60, 0 or less is ignored.
        if (sec > 0) pingIntervalSec = sec.coerceIn(5, 60)
    }

    suspend fun replyServerPing(seq: Long) {
        // Echoes the server's seq and tells it the interval this client uses.
        sendRpc { pong = Fury3.Pong.newBuilder().setSeq(seq).setIntervalSec(pingIntervalSec).build() }
    }

    suspend fun logToServer(text: String) {
        Log.d(TAG, "logToServer: $text")
        // Text is cut to its first 4000 characters.
        sendRpc { clientLog = Fury3.ClientLog.newBuilder().setText(text.take(4000)).build() }
    }

    // ------------------------------------------------------------------
    // Calls from the UI
    // ------------------------------------------------------------------

    /** The row is already stored; the file-transfer queue sends every pending row in order. */
    fun sendMessage(msg: MessageEntity) {
        Log.d(TAG, "queue message ${msg.localId} to ${msg.chatId}")
        fileTransferManager.triggerQueueCheck()
    }

    fun sendFile(target: String, file: File, fileName: String, msgType: String, localId: Long) {
        fileTransferManager.enqueueUpload(target, file, fileName, msgType, localId)
    }

    fun uploadFilesAndCheck(target: String, uploads: List<PendingFileUpload>, localId: Long) {
        // Forwards to the three-argument form with the target moved last.
        uploadFilesAndCheck(uploads, localId, target)
    }

    /** Plain-call form of the retryDownload extension (RetryDownload.kt). */
    fun retryDownload(msg: MessageEntity) {
        // Runs the retryDownload extension imported under another name, so the call does not
        // resolve back to this method.
        scope.launch(Dispatchers.IO) { requeueDownload(msg) }
    }

    fun uploadAvatar(file: File, onDone: (Boolean) -> Unit) {
        // An avatar upload has no chat target and no message row: target "" and localId 0.
        fileTransferManager.enqueueUpload("", file, file.name, "image", 0L, onDone)
    }

    fun ensureAvatarDownloaded(avatar: String) {
        if (avatar.isNotEmpty()) fileTransferManager.addToDownloadQueue(avatar)
    }

    fun markRead(serverId: Long, chatId: String) = rpc {
        markRead = Fury3.MarkRead.newBuilder().setServerId(serverId).setChatId(chatId).build()
    }

    fun notifyTyping(target: String, actionType: String) = rpc {
        typing = Fury3.Typing.newBuilder().setTarget(target).setAction(actionType).build()
    }

    fun checkUser(login: String, inviteSrvId: Long = 0L) = rpc {
        checkUser = Fury3.CheckUser.newBuilder().setTarget(login).setInviteSrvId(inviteSrvId).build()
    }

    fun checkUserOnline(login: String) = rpc {
        checkOnline = Fury3.CheckOnline.newBuilder().setTarget(login).build()
    }

    fun deleteChat(target: String) = rpc {
        deleteChat = Fury3.DeleteChat.newBuilder().setTarget(target).build()
    }

    fun changePassword(newPass: String) = rpc {
        // Set while the envelope is being built, which only happens when the link is up, so an
        // offline attempt leaves the previous value.
        requestedPass = newPass
        changePassword = Fury3.ChangePassword.newBuilder().setNewPassword(newPass).build()
    }

    fun updateProfile(nickname: String, avatar: String?) = rpc {
        // A null avatar is sent as "".
        updateProfile = Fury3.UpdateProfile.newBuilder().setNickname(nickname).setAvatar(avatar ?: "").build()
    }

    fun setPrivate(enabled: Boolean) = rpc {
        setPrivate = Fury3.SetPrivate.newBuilder().setEnabled(enabled).build()
    }

    /** Uploads the whole contact list and the tabs with their members. */
    fun pushContactSync() {
        // Reads on the IO dispatcher; the send happens from the same coroutine.
        scope.launch(Dispatchers.IO) {
            val d = dao
            // Hidden contacts are not uploaded.
            val contacts = d.getAllContactsList().filter { !it.isHidden }.map {
                Fury3.Contact.newBuilder().setLogin(it.login).setLocalName(it.localname)
                    .setMuted(it.isMuted).setIsGroup(it.isGroup).build()
            }
            // Tab id to member logins; a tab with no members gets an empty list below.
            val members = d.getAllTabMembersList().groupBy({ it.tabId }, { it.contactLogin })
            val tabs = d.getTabsList().map {
                Fury3.ContactTab.newBuilder().setName(it.name).setPosition(it.position)
                    .addAllMembers(members[it.id] ?: emptyList()).build()
            }
            sendRpc { contactSync = Fury3.ContactSync.newBuilder().addAllContacts(contacts).addAllTabs(tabs).build() }
        }
    }

    fun createGroup(id: String, name: String, isPublic: Boolean) = rpc {
        groupCreate = Fury3.GroupCreate.newBuilder().setGroupId(id).setName(name).setIsPublic(isPublic).build()
    }

    fun deleteGroup(groupId: String) {
        // Recorded before the request goes out so the GROUP_DELETED reply is classed as our own
        // delete.
        ownGroupDeletes.add(groupId)
        rpc { groupDelete = Fury3.GroupDelete.newBuilder().setGroupId(groupId).build() }
    }

    fun joinGroup(groupId: String, inviteSrvId: Long) = rpc {
        groupJoin = Fury3.GroupJoin.newBuilder().setGroupId(groupId).setInviteSrvId(inviteSrvId).build()
    }

    fun loadGroupInfo(groupId: String) = rpc {
        groupInfoRequest = Fury3.GroupInfoRequest.newBuilder().setGroupId(groupId).build()
    }

    fun saveGroupSettings(
        groupId: String, name: String, allowVoice: Boolean, allowImage: Boolean, allowVideo: Boolean,
        isChannel: Boolean, isPublic: Boolean, description: String, avatar: String
    ) = rpc {
        groupSettings = Fury3.GroupSettings.newBuilder().setGroupId(groupId).setName(name)
            .setAllowVoice(allowVoice).setAllowImage(allowImage).setAllowVideo(allowVideo)
            .setIsChannel(isChannel).setIsPublic(isPublic).setDescription(description).setAvatar(avatar).build()
    }

    fun removeFromGroup(groupId: String, login: String) = rpc {
        groupRemoveMember = Fury3.GroupRemoveMember.newBuilder().setGroupId(groupId).setLogin(login).build()
    }

    fun setUserRole(groupId: String, login: String, role: String) = rpc {
        // Role names are mapped to the protocol enum by ProtoMaps.roleEnum.
        groupSetRole = Fury3.GroupSetRole.newBuilder().setGroupId(groupId).setLogin(login)
            .setRole(ProtoMaps.roleEnum(role)).build()
    }

    fun proposeGroupBan(groupId: String, login: String) = rpc {
        groupProposeBan = Fury3.GroupProposeBan.newBuilder().setGroupId(groupId).setLogin(login).build()
    }

    fun search(query: String) = rpc {
        searchRequest = Fury3.SearchRequest.newBuilder().setQuery(query).build()
    }

    fun requestRecommendations() = rpc {
        recommendationsRequest = Fury3.RecommendationsRequest.getDefaultInstance()
    }

    // ------------------------------------------------------------------
    // History sync
    // ------------------------------------------------------------------

    /** Queues a history request; "" as chatId with "forward" catches up on every chat. */
    fun enqueueChatSync(chatId: String, mode: String, inviteSrvId: Long? = null) {
        // trySend on an unlimited channel does not fail while the channel is open; a null invite
        // id is sent as 0.
        syncQueue.trySend(SyncJob(chatId, ProtoMaps.chatSyncMode(mode), inviteSrvId ?: 0L))
    }

    /**
     * Asks for one page older than the oldest held message, or the newest page when the chat is
     * empty.
     */
    fun requestChatSyncBack(chatId: String) = enqueueChatSync(chatId, "back")

    private suspend fun syncWorker() {
        // Jobs run strictly one after another in queue order.
        for (job in syncQueue) {
            // Suspends until the client is "Online", so jobs queued while offline wait instead of
            // failing.
            connectionState.first { it == "Online" }
            try {
                runSyncJob(job)
            } catch (e: Exception) {
                Log.e(TAG, "sync ${job.chatId}: ${e.message}", e)
            } finally {
                // Sync flags are cleared even when the global job failed or timed out, so the UI
                // does not stay in sync mode.
                if (job.chatId.isEmpty()) {
                    syncInProgress = false
                    syncEvent.value = 0L
                }
            }
        }
    }

    private suspend fun runSyncJob(job: SyncJob) {
        val d = dao
        val global = job.chatId.isEmpty()
        // Forward starts above the highest held id (global or per chat), back below the lowest id
        // in the chat; other modes start from 0.
        var anchor = withContext(Dispatchers.IO) {
            when (job.mode) {
                Fury3.ChatSyncMode.CHAT_SYNC_FORWARD -> if (global) d.getMaxServerId() else d.getMaxServerIdInChat(job.chatId)
                Fury3.ChatSyncMode.CHAT_SYNC_BACK -> d.getMinServerIdInChat(job.chatId)
                else -> 0L
            }
        }
        // Nothing held yet: older history starts from the newest page.
        val mode = if (job.mode == Fury3.ChatSyncMode.CHAT_SYNC_BACK && anchor == 0L) Fury3.ChatSyncMode.CHAT_SYNC_TAIL else job.mode
        // Only the global job drives syncInProgress and resets the announced total.
        if (global) {
            syncInProgress = true
            pendingSyncTotal = 0L
        }
        while (true) {
            val id = reqIds.incrementAndGet()
            val done = CompletableDeferred<Fury3.MessageBatch?>()
            // Registered before sending, so handleBatch finds the deferred even if the reply is
            // processed before sendEnvelope returns.
            pendingSyncs[id] = done
            val sent = sendEnvelope(id) {
                chatSyncRequest = Fury3.ChatSyncRequest.newBuilder().setChatId(job.chatId).setMode(mode)
                    .setAnchorServerId(anchor).setLimit(SYNC_PAGE).setInviteSrvId(job.inviteSrvId).build()
            }
            // Not sent, timed out or failed by failPendingSyncs all give null and end the job.
            val batch = if (sent) withTimeoutOrNull(SYNC_TIMEOUT_MS) { done.await() } else null
            pendingSyncs.remove(id)
            // Only forward mode chains pages; back and tail fetch one page per job.
            if (batch == null || !batch.hasMore || mode != Fury3.ChatSyncMode.CHAT_SYNC_FORWARD) return
            // Example: anchor 1000 and a page with ids 1001..1100 with hasMore give anchor 1100
            // for the next request.
            anchor = maxOf(anchor, batch.messagesList.maxOfOrNull { it.serverId } ?: anchor)
        }
    }

    private fun failPendingSyncs() {
        // complete is a no-op on a deferred that is already completed, so a page that arrived just
        // before teardown is kept.
        pendingSyncs.values.forEach { it.complete(null) }
        pendingSyncs.clear()
    }

    // ------------------------------------------------------------------
    // Packet processor
    // ------------------------------------------------------------------

    fun startPacketProcessor() {
        // A single coroutine handles envelopes in arrival order; database writes and emits for one
        // envelope finish before the next starts.
        scope.launch(Dispatchers.IO) {
            for (env in incomingPacketChannel) {
                try {
                    dispatch(env)
                } catch (e: Exception) {
                    Log.e(TAG, "packet ${env.bodyCase}: ${e.message}", e)
                }
            }
        }
    }

    private suspend fun dispatch(env: Fury3.Envelope) {
        when (env.bodyCase) {
            Fury3.Envelope.BodyCase.CALL_INCOMING, Fury3.Envelope.BodyCase.CALL_STARTED,
            Fury3.Envelope.BodyCase.CALL_ENDED, Fury3.Envelope.BodyCase.CALL_STATUS -> callManager.handleEnvelope(env)
            Fury3.Envelope.BodyCase.AUTH_RESULT -> handleAuthResult(env.authResult)
            Fury3.Envelope.BodyCase.STREAM_TOKEN -> fileTransferManager.onTokenReceived(env.reqId, env.streamToken.token)
            Fury3.Envelope.BodyCase.SEND_MESSAGE_ACK -> handleAck(env.sendMessageAck)
            Fury3.Envelope.BodyCase.MESSAGE -> {
                // A live push: notifications, typing hints and acks may all be produced.
                val result = processMessages(listOf(env.message), sessionContext(live = true))
                runActions(result.actions)
                // New contacts created by the message are uploaded back to the server.
                if (result.createdNewContacts) pushContactSync()
            }
            Fury3.Envelope.BodyCase.MESSAGE_BATCH -> handleBatch(env.reqId, env.messageBatch)
            Fury3.Envelope.BodyCase.SYNC_STATE -> {
                // Stored even outside a sync; the UI count is only updated while a global sync
                // runs and the total is non-zero.
                pendingSyncTotal = env.syncState.total
                if (syncInProgress && env.syncState.total != 0L) syncEvent.value = env.syncState.total
            }
            Fury3.Envelope.BodyCase.MARK_READ -> handleReadMark(env.markRead)
            Fury3.Envelope.BodyCase.TYPING_EVENT -> env.typingEvent.let {
                typingEvent.emit(TypingNotice(false, it.login, it.nickname, it.target, it.isGroup, it.action))
            }
            Fury3.Envelope.BodyCase.CHAT_DELETED -> {
                // Rows go first, so collectors of chatDeletedEvent see the chat already gone.
                dao.deleteChatCompletely(env.chatDeleted.target)
                chatDeletedEvent.emit(env.chatDeleted.target)
            }
            Fury3.Envelope.BodyCase.CHECK_USER_RESULT -> userCheckResult.emit(env.checkUserResult)
            Fury3.Envelope.BodyCase.ONLINE_STATUS -> dao.updateContactOnlineStatus(env.onlineStatus.login, env.onlineStatus.status)
            Fury3.Envelope.BodyCase.CONTACT_SYNC -> applyContactSync(
                ContactSyncPayloadDto(
                    env.contactSync.contactsList.map { ProtoMaps.toContactDto(it) },
                    env.contactSync.tabsList.map { ProtoMaps.toTabDto(it) }
                )
            )
            // The server's list replaces the stored one entirely.
            Fury3.Envelope.BodyCase.IGNORED_BY -> dao.replaceIgnoredBy(env.ignoredBy.loginsList)
            Fury3.Envelope.BodyCase.PRIVATE_WALL -> dao.replacePrivateWall(env.privateWall.loginsList)
            Fury3.Envelope.BodyCase.GROUP_INFO -> handleGroupInfo(env.groupInfo)
            Fury3.Envelope.BodyCase.GROUP_ROLE_CHANGED -> env.groupRoleChanged.let {
                val role = ProtoMaps.roleName(it.role)
                // Only a change of my own role touches the local group contact.
                if (it.login.equals(GlobalState.myLogin, ignoreCase = true)) {
                    // The group stays hidden only if it already was and the new role is still
                    // "guest"; any other role unhides it.
                    dao.getContact(it.groupId)?.let { c -> dao.updateContactRole(c.login, role, c.usersCount, c.isHidden && role == "guest") }
                }
                userRoleResult.emit(it.login to role)
            }
            Fury3.Envelope.BodyCase.GROUP_ACTION_RESULT -> groupActionStatus.emit(env.groupActionResult.message)
            Fury3.Envelope.BodyCase.GROUP_DELETED -> {
                val gid = env.groupDeleted.groupId
                dao.deleteChatCompletely(gid)
                // remove returns true only for a delete this client asked for, which also clears
                // the mark.
                if (ownGroupDeletes.remove(gid)) groupDeletedEvent.emit(gid) else groupRemovedEvent.emit(gid)
            }
            Fury3.Envelope.BodyCase.JOIN_DENIED -> joinDeniedEvent.emit(env.joinDenied.reason.ifEmpty { env.joinDenied.groupId })
            Fury3.Envelope.BodyCase.PROPOSE_BAN_NOTICE -> proposeBanToast.emit(env.proposeBanNotice.text)
            Fury3.Envelope.BodyCase.SEARCH_RESULT -> searchResult.emit(
                env.searchResult.totalCount to env.searchResult.hitsList.map { ProtoMaps.toSearchHit(it) }
            )
            Fury3.Envelope.BodyCase.RECOMMENDATIONS -> recommendationsResult.emit(
                env.recommendations.itemsList.map { ProtoMaps.toRecommendation(it) }
            )
            Fury3.Envelope.BodyCase.PASSWORD_CHANGE_RESULT -> env.passwordChangeResult.status.let {
                // The password asked for is the one to log in with from now on.
                if (it == "SUCCESS" || it == "PASSWORD_CHANGED") requestedPass?.let { p -> Prefs.putString("pass", p); auth_pass = p }
                passwordChangeResult.emit(it)
            }
            Fury3.Envelope.BodyCase.SERVER_NOTICE -> env.serverNotice.let {
                when (it.kind) {
                    Fury3.NoticeKind.NOTICE_ACCESS_DENIED -> accessDeniedEvent.emit(it.text)
                    // Only sets the flag; no toast for this kind.
                    Fury3.NoticeKind.NOTICE_FORCE_UPDATE -> forceUpdateAvailable = true
                    Fury3.NoticeKind.NOTICE_VERSION_DEPRECATED -> versionDeprecated = true
                    else -> toastEvent.emit(it.text)
                }
            }
            else -> Log.d(TAG, "unhandled envelope ${env.bodyCase}")
        }
    }

    private suspend fun handleAck(ack: Fury3.SendMessageAck) {
        if (ack.error.isNotEmpty()) {
            // Refused by the server: the row is not sent again.
            dao.markAsSent(ack.localId, 0, 5)
            accessDeniedEvent.emit(ack.error)
        } else {
            dao.markAsSent(ack.localId, ack.serverId, 1)
        }
        // FileTransferManager hears about the ack whether it was accepted or refused.
        fileTransferManager.onMessageAck(ack.localId)
    }

    private suspend fun handleBatch(reqId: Long, batch: Fury3.MessageBatch) {
        // Anything but forward is older history: stored as seen and without notifications or acks.
        val history = batch.mode != Fury3.ChatSyncMode.CHAT_SYNC_FORWARD
        val result = processMessages(batch.messagesList, sessionContext(live = false, history = history))
        runActions(result.actions)
        if (result.createdNewContacts) pushContactSync()
        // One progress event per page, carrying the number of messages in it.
        if (syncInProgress && pendingSyncTotal > 0) syncProgressEvent.emit(batch.messagesCount)
        // Completed only after the page is stored, so runSyncJob's next request follows the
        // writes.
        pendingSyncs[reqId]?.complete(batch)
    }

    private suspend fun handleReadMark(mark: Fury3.MarkRead) {
        // My own reader login means the chat was read on another of my sessions.
        if (mark.reader.equals(GlobalState.myLogin, ignoreCase = true)) {
            // Read on another of my sessions.
            dao.markIncomingSeenUpTo(mark.chatId, mark.serverId)
            dao.recalculateUnreadCount(mark.chatId)
        } else {
            // Someone else read up to this id: my outgoing messages up to it are marked read.
            dao.markOutgoingReadUpTo(mark.chatId, mark.serverId)
        }
    }

    private suspend fun handleGroupInfo(g: Fury3.GroupInfo) {
        val role = ProtoMaps.roleName(g.myRole)
        val existing = dao.getContact(g.groupId)
        // A group seen for the first time is stored hidden when my role is "guest".
        if (existing == null) {
            dao.insertContact(
                data.Contact(
                    login = g.groupId, nickname = g.name.ifEmpty { g.groupId }, isGroup = true, isPublic = g.isPublic,
                    allowVoice = g.allowVoice, allowImage = g.allowImage, allowVideo = g.allowVideo,
                    isChannel = g.isChannel, role = role, usersCount = g.memberCount, description = g.description,
                    avatar = g.avatar, timestamp = System.currentTimeMillis(), sizeLimit = 200,
                    isHidden = role == "guest"
                )
            )
        } else {
            dao.updateGroupSettingsLocal(
                groupId = g.groupId, name = g.name.ifEmpty { existing.nickname }, allowVoice = g.allowVoice,
                allowImage = g.allowImage, allowVideo = g.allowVideo, isChannel = g.isChannel,
                isPublic = g.isPublic, description = g.description, avatar = g.avatar
            )
            // As for role changes, an existing group stays hidden only if it was hidden and the
            // role is still "guest".
            dao.updateContactRole(g.groupId, role, g.memberCount, existing.isHidden && role == "guest")
        }
        if (g.avatar.isNotEmpty()) ensureAvatarDownloaded(g.avatar)
        groupMembersResult.emit(g.groupId to g.membersList.map { ProtoMaps.toMember(it) })
    }

    private suspend fun applyContactSync(payload: ContactSyncPayloadDto) {
        val d = dao
        for (c in payload.contacts) {
            // Entries with an empty login are skipped.
            if (c.login.isEmpty()) continue
            val existing = d.getContact(c.login)
            if (existing == null) {
                // New contacts use the login as nickname until a profile arrives.
                d.insertContact(data.Contact(login = c.login, nickname = c.login, localname = c.localname, isMuted = c.is_muted, isGroup = c.is_group))
            } else {
                // Only local name and mute are taken from the server; contacts missing from the
                // payload are not removed here.
                if (existing.localname != c.localname) d.updateContactLocalname(c.login, c.localname)
                if (existing.isMuted != c.is_muted) d.setMuted(c.login, c.is_muted)
            }
        }
        // Tabs and their members are replaced as a whole.
        d.replaceTabs(payload.tabs.map { UserTab(name = it.name, position = it.position) to it.members })
    }

    private fun sessionContext(live: Boolean, history: Boolean = false): MessageSessionContext = MessageSessionContext(
        myLogin = GlobalState.myLogin,
        silenceThreshold = silenceThreshold,
        groupSilenceThresholds = HashMap(groupThresholds),
        isSyncActive = syncInProgress && !live,
        openChatId = GlobalState.currentOpenChatId.value,
        isAppForeground = GlobalState.isAppInForeground,
        uploadsDir = File(fileTransferManager.storagePath),
        markBulkAsSeen = history,
        silentBulk = history,
        isPrivateMode = Prefs.getString("private_pin") != null,
        privateWallLogins = emptySet(),
    )

    /** Chat id as this client names it: the group, or the other person of a direct chat. */
    private fun chatIdOf(m: Fury3.Message, me: String): String =
        if (m.isGroup || m.sender.equals(me, ignoreCase = true)) m.chatId else m.sender

    /**
     * Stores a page of incoming messages: new rows with their file refs, edits, deletes and
     * reactions applied, contact previews and unread counts; returns what is left to do.
     */
    private suspend fun processMessages(msgs: List<Fury3.Message>, ctxIn: MessageSessionContext): PacketsProcessResult {
        val d = dao
        // The private wall is read once per page, and only in private mode.
        val ctx = if (ctxIn.isPrivateMode) ctxIn.copy(privateWallLogins = d.observePrivateWall().first().toSet()) else ctxIn
        val me = ctx.myLogin
        val actions = mutableListOf<MessageAction>()
        val touched = mutableSetOf<String>()
        val created = mutableSetOf<String>()
        val newThresholds = mutableMapOf<String, Long>()
        val lastAck = mutableMapOf<String, Long>()
        // Highest valid server id in the page, returned in the result.
        var maxId = 0L

        for (m in msgs) {
            // Messages without a positive server id are skipped entirely.
            if (m.serverId <= 0L) continue
            maxId = maxOf(maxId, m.serverId)
            val chatId = chatIdOf(m, me)
            val mine = m.sender.equals(me, ignoreCase = true)
            // Counted before the duplicate check, so re-delivered messages are acked again.
            lastAck[chatId] = maxOf(lastAck[chatId] ?: 0L, m.serverId)
            // A message already stored under this server id is not stored twice.
            if (d.getMessageByServerId(m.serverId) != null) continue
            // My own message coming back (another session, or history): the local row gets its id.
            val own = if (m.guid.isNotEmpty()) d.getMessageByGuid(m.guid) else null
            if (own != null) {
                // Already acknowledged rows are left as they are.
                if (own.serverId == 0L) {
                    d.markAsSent(own.localId, m.serverId, 1)
                    fileTransferManager.onMessageAck(own.localId)
                }
                continue
            }
            var contact = d.getContact(chatId)
            if (contact == null) {
                // Direct chats take the sender's nickname; groups and chats opened by my own
                // message use the id.
                contact = data.Contact(
                    login = chatId, nickname = if (m.isGroup || mine) chatId else m.senderNick.ifEmpty { chatId },
                    isGroup = m.isGroup, timestamp = m.timestamp, sizeLimit = if (m.isGroup) 200 else 0
                )
                d.insertContact(contact)
                created.add(chatId)
                if (m.isGroup) {
                    // The first message of a new group becomes its threshold; notify needs a
                    // strictly greater id, so this message and older ones stay silent. Example:
                    // first id 700 gives threshold 700, and 700 > 700 is false.
                    newThresholds[chatId] = m.serverId
                    // A new group seen live also gets its history and info requested; during
                    // history sync it does not.
                    if (!ctx.silentBulk) actions.add(MessageAction.RequestGroupHistory(chatId, m.serverId))
                }
            }
            val type = ProtoMaps.typeName(m.msgType)
            val text = ProtoMaps.storedPayload(m)
            // My own messages are stored with sender "Me".
            val sender = if (mine) "Me" else m.sender
            // Edits, deletes and reactions are stored as seen system rows, and their effect is
            // applied to the target below.
            val command = m.contentCase == Fury3.Message.ContentCase.EDIT ||
                    m.contentCase == Fury3.Message.ContentCase.DELETE ||
                    m.contentCase == Fury3.Message.ContentCase.REACTION
            // File names come from every file of a complex message, or from the body of a single
            // media message; empty names are dropped.
            val files = when (m.contentCase) {
                Fury3.Message.ContentCase.COMPLEX -> m.complex.filesList.map { it.name }
                Fury3.Message.ContentCase.BODY -> if (type in MEDIA_MSG_TYPES) listOf(m.body) else emptyList()
                else -> emptyList()
            }.filter { it.isNotEmpty() }
            val row = MessageEntity(
                serverId = m.serverId, chatId = chatId, sender = sender, nickname = m.senderNick,
                text = text, timestamp = if (m.timestamp > 0) m.timestamp else System.currentTimeMillis(),
                status = 1, msgType = type, attachPath = if (files.isNotEmpty()) "DOWNLOADING" else null,
                guid = m.guid.ifEmpty { UUID.randomUUID().toString() },
                isSeen = mine || command || ctx.markBulkAsSeen, isSystem = command
            )
            val localId = d.insertMessage(row)
            touched.add(chatId)
            when (m.contentCase) {
                Fury3.Message.ContentCase.EDIT -> applyEdit(m.edit.targetId, m.edit.newText)
                Fury3.Message.ContentCase.DELETE -> applyDelete(m.delete.targetId)
                Fury3.Message.ContentCase.REACTION ->
                    d.applyReactionEvent(m.reaction.targetId, chatId, sender, m.reaction.emoji, m.serverId)
                else -> {
                    if (files.isNotEmpty()) actions.add(MessageAction.DownloadFiles(files, localId))
                    // A group's stored threshold wins, then one set earlier in this page, else the
                    // log-in threshold.
                    val threshold = ctx.groupSilenceThresholds[chatId] ?: newThresholds[chatId] ?: ctx.silenceThreshold
                    val open = ctx.openChatId == chatId && ctx.isAppForeground
                    val walled = ctx.isPrivateMode && m.sender in ctx.privateWallLogins
                    // Every condition must hold: from someone else, live or forward traffic, no
                    // sync running, chat not open in the foreground, contact not muted, sender not
                    // behind the private wall, and above the threshold.
                    if (!mine && !ctx.silentBulk && !ctx.isSyncActive && !open && !contact.isMuted && !walled && m.serverId > threshold) {
                        val body = MessagePreviewHelper.getCleanContent(type, text)
                        actions.add(MessageAction.ShowNotification(chatId, body, m.senderNick.ifEmpty { m.sender }))
                    }
                    // A stored message from someone else also emits a typing notice flagged true.
                    if (!mine && !ctx.silentBulk) {
                        typingEvent.emit(TypingNotice(true, m.sender, m.senderNick, chatId, m.isGroup, ""))
                    }
                }
            }
        }
        // Previews and unread counts are rebuilt once per chat, after all rows of the page are in.
        for (chatId in touched) {
            d.updateLastMessageForChat(chatId)
            d.getNewestVisibleMessage(chatId)?.let { newest ->
                val c = d.getContact(chatId)
                // The preview time only moves forward; the stored last-message text is kept as it
                // is.
                if (c != null && newest.timestamp > c.timestamp) d.updateContactPreview(chatId, c.lastMessage, newest.timestamp)
            }
            d.recalculateUnreadCount(chatId)
        }
        // One ack per chat for its highest server id in the page; history pages send none.
        if (!ctx.silentBulk) lastAck.forEach { (chatId, id) -> actions.add(MessageAction.SendAck(id, chatId)) }
        // Saved only after the page, so later pages and live messages use the new group
        // thresholds.
        groupThresholds.putAll(newThresholds)
        return PacketsProcessResult(actions, maxId, newThresholds, touched, "", created)
    }

    private suspend fun applyEdit(targetId: Long, newText: String) {
        val target = dao.getMessageByServerId(targetId) ?: return
        // Complex messages store a JSON payload, so only its text is replaced; an unreadable
        // payload leaves the row unchanged.
        val stored = if (target.msgType == "complex") {
            val payload = PayloadHelper.fromJson(target.text) ?: return
            PayloadHelper.toJson(payload.copy(text = newText))
        } else newText
        dao.updateMessageLocal(target.localId, stored)
    }

    private suspend fun applyDelete(targetId: Long) {
        // A delete of a message not held locally does nothing.
        val target = dao.getMessageByServerId(targetId) ?: return
        // Files go before the row is removed.
        deleteMessageFiles(target)
        dao.deleteMessageByLocalId(target.localId)
    }

    private suspend fun runActions(actions: List<MessageAction>) {
        // Actions run in the order processMessages added them.
        for (a in actions) {
            when (a) {
                is MessageAction.ShowNotification -> incomingMessageEvent.emit(a)
                is MessageAction.SendAck -> sendRpc {
                    messageAck = Fury3.MessageAck.newBuilder().setServerId(a.serverId).setTarget(a.target).build()
                }
                is MessageAction.RequestGroupHistory -> {
                    // Fetches the newest page of the group and asks for its info, which fills
                    // members and role.
                    enqueueChatSync(a.chatId, "tail")
                    loadGroupInfo(a.chatId)
                }
                is MessageAction.DownloadFiles -> a.filenames.forEach {
                    // Each file is queued against the row it belongs to.
                    fileTransferManager.addToDownloadQueue(it, a.msgLocalId)
                }
            }
        }
    }
}
