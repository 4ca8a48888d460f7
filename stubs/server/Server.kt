// Stand-in for the messenger server: the program's real server can't be had here.
// This file holds its state (in memory) and the control channel's jobs: accounts, log-in, the version
// check, session resume, messages with server ids, acks, delivery, history sync, edits, deletes,
// reactions, read marks, typing, contacts and tabs, user check and presence.
package stubs.server

import fury.v3.Fury3
import java.security.SecureRandom
import java.util.TreeMap
import utils.BirthYearValidation

class Account(val login: String, var password: String, var nickname: String, val birthYear: Int) {
    var avatar = ""
    var privateMode = false
    var contacts: Fury3.ContactSync? = null

    fun contactLogins(): Set<String> = contacts?.contactsList?.map { it.login.lowercase() }?.toSet() ?: emptySet()
    /** Members of the client's ignore tab (com.calsalio.messenger.IgnoreTab). */
    fun ignored(): Set<String> = contacts?.tabsList?.filter { it.name == IGNORE_TAB }
        ?.flatMap { it.membersList }?.map { it.lowercase() }?.toSet() ?: emptySet()

    companion object { const val IGNORE_TAB = "\u0001IGNORE" }
}

/** A message as stored: [key] names its chat ("d:a|b" direct, "g:id" group). */
class Stored(val key: String, var msg: Fury3.Message, var deleted: Boolean = false)

class Server(val identity: Identity, private val minVersion: String) {
    val lock = Any()
    private val random = SecureRandom()
    val accounts = HashMap<String, Account>()
    private val sessions = HashMap<Long, Session>()
    /** Logged-in sessions, connected or waiting to be resumed (those keep their pushes queued). */
    val byLogin = HashMap<String, MutableSet<Session>>()
    val messages = TreeMap<Long, Stored>()
    private var lastId = 0L
    private val guids = HashMap<String, Long>()
    private val cleared = HashMap<String, Long>()
    private val readMarks = HashMap<String, Long>()
    private var pingSeq = 0L
    val groups = Groups(this)
    val files = FileTokens()
    val calls = Calls(this)

    fun env(reqId: Long = 0, body: Fury3.Envelope.Builder.() -> Unit): Fury3.Envelope =
        Fury3.Envelope.newBuilder().setReqId(reqId).apply(body).build()

    fun ping(): Fury3.Envelope = env { ping = Fury3.Ping.newBuilder().setSeq(++pingSeq).setIntervalSec(PING_SEC).build() }

    fun toUser(login: String, e: Fury3.Envelope, except: Session? = null) {
        byLogin[login]?.forEach { if (it !== except) it.send(e) }
    }

    fun connected(login: String, except: Session? = null) = byLogin[login]?.any { it !== except && it.conn != null } == true

    fun isOnline(login: String): Boolean = connected(login) && accounts[login]?.privateMode != true

    fun addAccount(login: String, password: String) = synchronized(lock) {
        accounts[login.lowercase()] = Account(login.lowercase(), password, login.lowercase(), 2000)
    }

    // ------------------------------------------------------------------ sessions

    fun newSession(keyBytes: ByteArray): Session = synchronized(lock) {
        var id: Long
        do { id = random.nextLong() and Long.MAX_VALUE } while (id == 0L || sessions.containsKey(id))
        Session(id, keyBytes).also { sessions[id] = it }
    }

    /** A session that may be resumed: logged in and still kept. */
    fun resumable(id: Long): Session? = synchronized(lock) { sessions[id]?.takeIf { it.login != null } }

    fun resumed(s: Session) = synchronized(lock) { s.login?.let { goOnline(it, s) } }

    fun connectionClosed(s: Session, c: Connection) = synchronized(lock) {
        if (s.conn !== c) return@synchronized
        s.conn = null
        s.lastActive = System.currentTimeMillis()
        val login = s.login
        if (login == null) { sessions.remove(s.id); return@synchronized }
        calls.sessionGone(s)
        if (!connected(login)) presenceChanged(login)
    }

    private fun goOnline(login: String, s: Session) {
        val first = !connected(login, except = s)
        byLogin.getOrPut(login) { LinkedHashSet() }.add(s)
        if (first) presenceChanged(login)
    }

    /** Pings every connected session and forgets sessions left unresumed for ten minutes. */
    fun tick() = synchronized(lock) {
        val now = System.currentTimeMillis()
        sessions.values.filter { it.conn == null && now - it.lastActive > SESSION_KEEP_MS }.forEach {
            sessions.remove(it.id)
            byLogin[it.login]?.remove(it)
        }
        byLogin.values.removeIf { it.isEmpty() }
        sessions.values.filter { it.conn != null && it.login != null }.forEach { it.send(ping()) }
        calls.tick(now)
    }

    // ------------------------------------------------------------------ dispatch

    fun handle(s: Session, e: Fury3.Envelope) = synchronized(lock) {
        when (e.bodyCase) {
            Fury3.Envelope.BodyCase.PING ->
                s.send(env { pong = Fury3.Pong.newBuilder().setSeq(e.ping.seq).setIntervalSec(PING_SEC).build() })
            Fury3.Envelope.BodyCase.PONG -> {}
            Fury3.Envelope.BodyCase.CLIENT_LOG -> println("client log [${s.login}]: ${e.clientLog.text.take(500)}")
            Fury3.Envelope.BodyCase.AUTH -> auth(s, e.reqId, e.auth)
            Fury3.Envelope.BodyCase.REGISTER -> register(s, e.reqId, e.register)
            else -> {
                val me = s.login ?: return@synchronized println("session ${s.id}: ${e.bodyCase} before log-in, ignored")
                handleAuthed(s, me, e)
            }
        }
    }

    private fun handleAuthed(s: Session, me: String, e: Fury3.Envelope) {
        val acc = accounts[me] ?: return
        when (e.bodyCase) {
            Fury3.Envelope.BodyCase.SEND_MESSAGE -> sendMessage(s, me, e.reqId, e.sendMessage)
            Fury3.Envelope.BodyCase.MESSAGE_ACK -> {}
            Fury3.Envelope.BodyCase.CHAT_SYNC_REQUEST -> chatSync(s, me, e.reqId, e.chatSyncRequest)
            Fury3.Envelope.BodyCase.MARK_READ -> markRead(s, me, e.markRead)
            Fury3.Envelope.BodyCase.TYPING -> typing(acc, e.typing)
            Fury3.Envelope.BodyCase.DELETE_CHAT -> deleteChat(me, e.deleteChat.target)
            Fury3.Envelope.BodyCase.CHECK_USER -> s.send(env(e.reqId) { checkUserResult = checkUser(me, e.checkUser) })
            Fury3.Envelope.BodyCase.CHECK_ONLINE -> norm(e.checkOnline.target).let { t ->
                s.send(env(e.reqId) { onlineStatus = onlineStatus(t) })
            }
            Fury3.Envelope.BodyCase.CONTACT_SYNC -> contactSync(s, acc, e.contactSync)
            Fury3.Envelope.BodyCase.CHANGE_PASSWORD -> {
                val ok = e.changePassword.newPassword.length >= 6
                if (ok) acc.password = e.changePassword.newPassword
                s.send(env(e.reqId) {
                    passwordChangeResult = Fury3.PasswordChangeResult.newBuilder().setStatus(if (ok) "SUCCESS" else "FAIL_VALIDATION").build()
                })
            }
            Fury3.Envelope.BodyCase.UPDATE_PROFILE -> {
                if (e.updateProfile.nickname.isNotBlank()) acc.nickname = e.updateProfile.nickname.trim().take(50)
                if (e.updateProfile.avatar.isNotEmpty()) acc.avatar = e.updateProfile.avatar
                // Contacts learn the new name and picture the way they look anyone up.
                byLogin.keys.filter { it != me && me in (accounts[it]?.contactLogins() ?: emptySet()) }.forEach {
                    toUser(it, env { checkUserResult = userResult(acc) })
                }
            }
            Fury3.Envelope.BodyCase.SET_PRIVATE -> {
                acc.privateMode = e.setPrivate.enabled
                presenceChanged(me)
                byLogin.keys.forEach { sendWalls(it) }
            }
            Fury3.Envelope.BodyCase.STREAM_TOKEN_REQUEST -> s.send(env(e.reqId) {
                streamToken = files.issue(me, e.streamTokenRequest.filename, e.streamTokenRequest.upload)
            })
            Fury3.Envelope.BodyCase.CALL_REQUEST -> calls.request(s, me, e.callRequest)
            Fury3.Envelope.BodyCase.CALL_ACCEPT -> calls.accept(s, me, e.callAccept)
            Fury3.Envelope.BodyCase.CALL_END -> calls.end(s, me, e.callEnd)
            else -> if (!groups.handle(s, me, e)) println("session ${s.id}: ${e.bodyCase} not served")
        }
    }

    // ------------------------------------------------------------------ accounts

    private fun authResult(code: Fury3.AuthCode, description: String = ""): Fury3.Envelope.Builder.() -> Unit =
        { authResult = Fury3.AuthResult.newBuilder().setCode(code).setDescription(description).build() }

    /** True when the client's version is below --min-version (dotted numbers, compared part by part). */
    private fun deprecated(version: String): Boolean {
        val a = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val b = minVersion.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    private fun auth(s: Session, reqId: Long, a: Fury3.Auth) {
        if (deprecated(a.appVersion)) return s.send(env(reqId, authResult(Fury3.AuthCode.VERSION_DEPRECATED, "version ${a.appVersion} < $minVersion")))
        val acc = accounts[norm(a.login)]
        if (acc == null || acc.password != a.password) return s.send(env(reqId, authResult(Fury3.AuthCode.AUTH_FAIL)))
        loggedIn(s, reqId, acc)
    }

    /** The registration screen's rules (screens/AuthScreens.kt, utils/BirthYearValidation.kt). */
    private fun register(s: Session, reqId: Long, r: Fury3.Register) {
        if (deprecated(r.appVersion)) return s.send(env(reqId, authResult(Fury3.AuthCode.VERSION_DEPRECATED, "version ${r.appVersion} < $minVersion")))
        val login = norm(r.login)
        val error = when {
            login.length < 3 -> "Login слишком короткий"
            login.length > 20 || !login.matches(LOGIN_RE) -> "Login: только латиница (a-z) и цифры"
            r.nickname.isBlank() -> "NICKNAME Обязателен"
            BirthYearValidation.parseValidYear(r.birthYear.toString()) == null -> BirthYearValidation.ERROR_TEXT
            r.password.length < 6 -> "ПАРОЛЬ минимум 6 символов"
            else -> null
        }
        if (error != null) return s.send(env(reqId, authResult(Fury3.AuthCode.FAIL_VALIDATION, error)))
        if (taken(login)) return s.send(env(reqId, authResult(Fury3.AuthCode.REG_FAIL_EXISTS)))
        val acc = Account(login, r.password, r.nickname.trim().take(50), r.birthYear)
        accounts[login] = acc
        loggedIn(s, reqId, acc)
    }

    fun taken(id: String) = accounts.containsKey(id) || groups.byId.containsKey(id)

    private fun loggedIn(s: Session, reqId: Long, acc: Account) {
        s.login = acc.login
        s.send(env(reqId) {
            authResult = Fury3.AuthResult.newBuilder().setCode(Fury3.AuthCode.AUTH_OK).setSessionId(s.id)
                .setLogin(acc.login).setNickname(acc.nickname).setAvatar(acc.avatar).build()
        })
        acc.contacts?.let { s.send(env { contactSync = it }) }
        sendWalls(acc.login, s)
        // Read marks kept while this account was away, for its direct chats.
        readMarks.forEach { (k, id) ->
            val reader = k.substringBefore('|')
            val key = k.substringAfter('|')
            if (key.startsWith("d:") && acc.login in peers(key)) {
                val other = peers(key).firstOrNull { it != acc.login } ?: acc.login
                s.send(env { markRead = Fury3.MarkRead.newBuilder().setServerId(id).setChatId(other).setReader(reader).build() })
            }
        }
        goOnline(acc.login, s)
    }

    /** ignored_by: who ignores this login; private_wall: private accounts that don't list it as a contact. */
    private fun sendWalls(login: String, only: Session? = null) {
        val by = accounts.values.filter { login in it.ignored() }.map { it.login }
        val wall = accounts.values.filter { it.privateMode && it.login != login && login !in it.contactLogins() }.map { it.login }
        val a = env { ignoredBy = Fury3.LoginList.newBuilder().addAllLogins(by).build() }
        val b = env { privateWall = Fury3.LoginList.newBuilder().addAllLogins(wall).build() }
        if (only != null) { only.send(a); only.send(b) } else { toUser(login, a); toUser(login, b) }
    }

    // ------------------------------------------------------------------ messages

    fun directKey(a: String, b: String) = "d:" + listOf(a, b).sorted().joinToString("|")
    private fun peers(key: String) = key.removePrefix("d:").split('|')

    /** The chat a client names [chatId]: a group, or the direct chat with that login. */
    fun keyFor(me: String, chatId: String): String {
        val id = norm(chatId)
        return if (groups.byId.containsKey(id)) "g:$id" else directKey(me, id)
    }

    /** May [login] read this stored message in its history? A guest reads a group only when it asks for that chat. */
    private fun visible(login: String, st: Stored, inviteSrvId: Long = 0, guest: Boolean = false): Boolean {
        if (st.deleted) return false
        val g = st.key.substring(2)
        return if (st.key.startsWith("g:")) (if (guest) groups.canRead(login, g, inviteSrvId) else login in groups.members(g))
        else login in peers(st.key) && st.msg.serverId > (cleared["$login|${st.key}"] ?: 0L)
    }

    /** Logins a new message of this chat goes to. */
    private fun recipients(key: String): Set<String> =
        if (key.startsWith("g:")) groups.members(key.substring(2)) else peers(key).toSet()

    private fun ack(s: Session, reqId: Long, localId: Long, serverId: Long, error: String = "") =
        s.send(env(reqId) { sendMessageAck = Fury3.SendMessageAck.newBuilder().setLocalId(localId).setServerId(serverId).setError(error).build() })

    private fun sendMessage(s: Session, me: String, reqId: Long, m: Fury3.SendMessage) {
        val dedup = "$me|${m.guid}"
        if (m.guid.isNotEmpty()) guids[dedup]?.let { return ack(s, reqId, m.localId, it) }
        val target = norm(m.target)
        val group = groups.byId[target]
        val key = if (group != null) "g:$target" else directKey(me, target)
        val error = when {
            group != null -> groups.writeError(group, me, m)
            !accounts.containsKey(target) -> "ПОЛЬЗОВАТЕЛЬ НЕ НАЙДЕН"
            me in accounts.getValue(target).ignored() -> "ПОЛЬЗОВАТЕЛЬ ОГРАНИЧИЛ ВАМ ДОСТУП"
            accounts.getValue(target).let { it.privateMode && me !in it.contactLogins() && target != me } -> "ПРИВАТНЫЙ РЕЖИМ: ТОЛЬКО ДЛЯ КОНТАКТОВ"
            else -> null
        } ?: commandError(me, key, group, m)
        if (error != null) return ack(s, reqId, m.localId, 0, error)

        val id = ++lastId
        val b = Fury3.Message.newBuilder().setServerId(id).setChatId(target).setSender(me)
            .setSenderNick(accounts[me]?.nickname ?: me).setTimestamp(System.currentTimeMillis())
            .setMsgType(m.msgType).setGuid(m.guid).setIsGroup(group != null)
        when (m.contentCase) {
            Fury3.SendMessage.ContentCase.EDIT -> b.edit = m.edit
            Fury3.SendMessage.ContentCase.DELETE -> b.delete = m.delete
            Fury3.SendMessage.ContentCase.REACTION -> b.reaction = m.reaction
            Fury3.SendMessage.ContentCase.COMPLEX -> b.complex = m.complex
            else -> b.body = m.body
        }
        val msg = b.build()
        messages[id] = Stored(key, msg)
        if (m.guid.isNotEmpty()) guids[dedup] = id
        applyCommand(msg)
        ack(s, reqId, m.localId, id)
        val push = env { message = msg }
        recipients(key).forEach { toUser(it, push, except = s) }
    }

    /** Edits and deletes need a live target in the same chat, and the right to change it. */
    private fun commandError(me: String, key: String, group: Group?, m: Fury3.SendMessage): String? {
        val targetId = when (m.contentCase) {
            Fury3.SendMessage.ContentCase.EDIT -> m.edit.targetId
            Fury3.SendMessage.ContentCase.DELETE -> m.delete.targetId
            Fury3.SendMessage.ContentCase.REACTION -> m.reaction.targetId
            else -> return null
        }
        val t = messages[targetId]
        if (t == null || t.deleted || t.key != key) return "СООБЩЕНИЕ НЕ НАЙДЕНО"
        val own = t.msg.sender == me
        return when (m.contentCase) {
            Fury3.SendMessage.ContentCase.EDIT -> if (own) null else "МОЖНО ИЗМЕНИТЬ ТОЛЬКО СВОЁ СООБЩЕНИЕ"
            Fury3.SendMessage.ContentCase.DELETE ->
                if (own || (group != null && groups.isAdmin(group, me))) null else "НЕТ ПРАВ НА УДАЛЕНИЕ"
            else -> null
        }
    }

    /** The stored copy follows an edit or a delete, so later history shows the result. */
    private fun applyCommand(msg: Fury3.Message) {
        when (msg.contentCase) {
            Fury3.Message.ContentCase.EDIT -> messages[msg.edit.targetId]?.let { t ->
                t.msg = if (t.msg.hasComplex()) t.msg.toBuilder().setComplex(t.msg.complex.toBuilder().setText(msg.edit.newText)).build()
                else t.msg.toBuilder().setBody(msg.edit.newText).build()
            }
            Fury3.Message.ContentCase.DELETE -> messages[msg.delete.targetId]?.deleted = true
            else -> {}
        }
    }

    private fun chatSync(s: Session, me: String, reqId: Long, r: Fury3.ChatSyncRequest) {
        val limit = if (r.limit in 1..500) r.limit else 100
        val page: List<Fury3.Message>
        val more: Boolean
        if (r.chatId.isEmpty()) {
            val all = messages.tailMap(r.anchorServerId, false).values.filter { visible(me, it) }
            if (!s.syncOpen) {
                s.syncOpen = true
                s.send(env { syncState = Fury3.SyncState.newBuilder().setTotal(all.size.toLong()).build() })
            }
            page = all.take(limit).map { it.msg }
            more = all.size > limit
            if (!more) s.syncOpen = false
        } else {
            val key = keyFor(me, r.chatId)
            val all = messages.values.filter { it.key == key && visible(me, it, r.inviteSrvId, guest = true) }
            val chosen = when (r.mode) {
                Fury3.ChatSyncMode.CHAT_SYNC_FORWARD -> all.filter { it.msg.serverId > r.anchorServerId }.let { it.take(limit) to (it.size > limit) }
                Fury3.ChatSyncMode.CHAT_SYNC_BACK -> all.filter { it.msg.serverId < r.anchorServerId }.let { it.takeLast(limit) to (it.size > limit) }
                else -> all.takeLast(limit) to (all.size > limit)
            }
            page = chosen.first.map { it.msg }
            more = chosen.second
        }
        s.send(env(reqId) {
            messageBatch = Fury3.MessageBatch.newBuilder().setChatId(r.chatId).addAllMessages(page)
                .setMode(r.mode).setHasMore(more).build()
        })
    }

    private fun markRead(s: Session, me: String, r: Fury3.MarkRead) {
        val key = keyFor(me, r.chatId)
        val k = "$me|$key"
        if ((readMarks[k] ?: 0L) < r.serverId) readMarks[k] = r.serverId
        fun mark(chat: String) = env { markRead = Fury3.MarkRead.newBuilder().setServerId(r.serverId).setChatId(chat).setReader(me).build() }
        if (key.startsWith("g:")) {
            val push = mark(key.substring(2))
            groups.members(key.substring(2)).forEach { toUser(it, push, except = s) }
        } else {
            val peer = norm(r.chatId)
            toUser(me, mark(peer), except = s)
            if (peer != me) toUser(peer, mark(me))
        }
    }

    private fun typing(acc: Account, t: Fury3.Typing) {
        val target = norm(t.target)
        val group = groups.byId[target]
        val b = Fury3.TypingEvent.newBuilder().setLogin(acc.login).setNickname(acc.nickname).setAction(t.action)
        if (group != null) {
            val push = env { typingEvent = b.setTarget(target).setIsGroup(true).build() }
            groups.members(target).filter { it != acc.login }.forEach { toUser(it, push) }
        } else if (target != acc.login && acc.login !in (accounts[target]?.ignored() ?: emptySet())) {
            toUser(target, env { typingEvent = b.setTarget(acc.login).setIsGroup(false).build() })
        }
    }

    private fun deleteChat(me: String, chatId: String) {
        val target = norm(chatId)
        if (groups.byId.containsKey(target)) groups.leave(me, target)
        else cleared["$me|${directKey(me, target)}"] = lastId
        toUser(me, env { chatDeleted = Fury3.ChatDeleted.newBuilder().setTarget(target).build() })
    }

    // ------------------------------------------------------------------ users and contacts

    fun userResult(acc: Account): Fury3.CheckUserResult = Fury3.CheckUserResult.newBuilder()
        .setTarget(acc.login).setCode(Fury3.CheckUserCode.CHECK_USER_FOUND).setNickname(acc.nickname)
        .setAvatar(acc.avatar).setExists(true).setNormalizedUsername(acc.login).build()

    private fun checkUser(me: String, c: Fury3.CheckUser): Fury3.CheckUserResult {
        val t = norm(c.target)
        accounts[t]?.let { return userResult(it) }
        groups.byId[t]?.let { g -> if (g.isPublic || groups.canRead(me, t, c.inviteSrvId)) return groups.checkResult(g) }
        return Fury3.CheckUserResult.newBuilder().setTarget(t).setCode(Fury3.CheckUserCode.CHECK_USER_NOT_FOUND)
            .setNormalizedUsername(t).build()
    }

    /** An invite is a message the reader can see that names the group. */
    fun inviteSeen(login: String, inviteSrvId: Long, groupId: String): Boolean {
        val st = messages[inviteSrvId] ?: return false
        return !st.key.startsWith("g:$groupId") && visible(login, st) && st.msg.toString().contains(groupId)
    }

    private fun onlineStatus(login: String) =
        Fury3.OnlineStatus.newBuilder().setLogin(login).setStatus(if (isOnline(login)) 1 else 0).build()

    /** Tells every online account that lists [login] as a contact whether it is online now. */
    private fun presenceChanged(login: String) {
        val push = env { onlineStatus = onlineStatus(login) }
        byLogin.keys.filter { it != login && login in (accounts[it]?.contactLogins() ?: emptySet()) }.forEach { toUser(it, push) }
    }

    private fun contactSync(s: Session, acc: Account, c: Fury3.ContactSync) {
        val before = acc.ignored()
        val wasContacts = acc.contactLogins()
        acc.contacts = c
        toUser(acc.login, env { contactSync = c }, except = s)
        // Whoever joined or left the ignore tab, or the contacts of a private account, sees new lists.
        val changed = (before xor acc.ignored()) + (if (acc.privateMode) wasContacts xor acc.contactLogins() else emptySet())
        changed.filter { byLogin.containsKey(it) }.forEach { sendWalls(it) }
    }

    private infix fun Set<String>.xor(o: Set<String>) = (this - o) + (o - this)

    companion object {
        const val PING_SEC = 25
        const val SESSION_KEEP_MS = 10 * 60_000L
        val LOGIN_RE = Regex("^[a-z0-9]+$")
        fun norm(login: String) = login.trim().removePrefix("@").lowercase()
    }
}
