// Stand-in for the messenger server: the program's real server can't be had here.
// This file holds its groups (owner, admin, moderator, user, guest and ban roles), search and
// recommendations.
package stubs.server

import fury.v3.Fury3
import fury.v3.Fury3.GroupRole

class Group(val id: String, var name: String, var isPublic: Boolean) {
    var isChannel = false
    var allowVoice = true
    var allowImage = true
    var allowVideo = true
    var description = ""
    var avatar = ""
    val roles = LinkedHashMap<String, GroupRole>()
}

class Groups(private val server: Server) {
    val byId = HashMap<String, Group>()

    private fun rank(r: GroupRole?): Int = when (r) {
        GroupRole.GROUP_ROLE_OWNER -> 5
        GroupRole.GROUP_ROLE_ADMIN -> 4
        GroupRole.GROUP_ROLE_MODERATOR -> 3
        GroupRole.GROUP_ROLE_USER -> 2
        GroupRole.GROUP_ROLE_GUEST -> 1
        else -> 0
    }

    private fun rank(g: Group, login: String) = rank(g.roles[login])

    /** Members who get the group's messages: users and up. */
    fun members(id: String): Set<String> =
        byId[id]?.roles?.filter { rank(it.value) >= 2 }?.keys ?: emptySet()

    /** Moderators and up may delete others' messages and remove or ban lower ranks. */
    fun isAdmin(g: Group, login: String) = rank(g, login) >= 3

    fun canRead(login: String, id: String, inviteSrvId: Long): Boolean {
        val g = byId[id] ?: return false
        val r = g.roles[login]
        if (r == GroupRole.GROUP_ROLE_BAN) return false
        return rank(r) >= 2 || g.isPublic || (inviteSrvId > 0 && server.inviteSeen(login, inviteSrvId, id))
    }

    fun writeError(g: Group, me: String, m: Fury3.SendMessage): String? {
        val r = g.roles[me]
        if (r == GroupRole.GROUP_ROLE_BAN) return "ВЫ ЗАБЛОКИРОВАНЫ В ГРУППЕ"
        if (rank(r) < 2) return "ВЫ НЕ УЧАСТНИК ГРУППЫ"
        if (m.msgType == Fury3.MsgType.MSG_TYPE_REACTION) return null
        if (g.isChannel && rank(r) < 3) return "В КАНАЛ ПИШУТ ТОЛЬКО АДМИНИСТРАТОРЫ"
        val kinds = m.complex.filesList.map { it.type }.toSet()
        return when {
            !g.allowVoice && (m.msgType == Fury3.MsgType.MSG_TYPE_VOICE || Fury3.ComplexFileType.COMPLEX_FILE_VOICE in kinds) -> "ГОЛОСОВЫЕ В ГРУППЕ ЗАПРЕЩЕНЫ"
            !g.allowImage && (m.msgType == Fury3.MsgType.MSG_TYPE_IMAGE || Fury3.ComplexFileType.COMPLEX_FILE_IMAGE in kinds) -> "ИЗОБРАЖЕНИЯ В ГРУППЕ ЗАПРЕЩЕНЫ"
            !g.allowVideo && (m.msgType == Fury3.MsgType.MSG_TYPE_VIDEO || Fury3.ComplexFileType.COMPLEX_FILE_VIDEO in kinds) -> "ВИДЕО В ГРУППЕ ЗАПРЕЩЕНО"
            else -> null
        }
    }

    fun checkResult(g: Group): Fury3.CheckUserResult = Fury3.CheckUserResult.newBuilder()
        .setTarget(g.id).setCode(Fury3.CheckUserCode.CHECK_USER_GROUP_FOUND).setNickname(g.name).setAvatar(g.avatar)
        .setIsGroup(true).setIsPublic(g.isPublic).setIsChannel(g.isChannel).setExists(true).setNormalizedUsername(g.id).build()

    private fun info(g: Group, login: String): Fury3.Envelope = server.env {
        groupInfo = Fury3.GroupInfo.newBuilder().setGroupId(g.id).setName(g.name).setDescription(g.description)
            .setAvatar(g.avatar).setIsPublic(g.isPublic).setIsChannel(g.isChannel).setAllowVoice(g.allowVoice)
            .setAllowImage(g.allowImage).setAllowVideo(g.allowVideo)
            .setMyRole(g.roles[login] ?: GroupRole.GROUP_ROLE_GUEST).setMemberCount(members(g.id).size)
            .addAllMembers(g.roles.filter { it.value != GroupRole.GROUP_ROLE_GUEST }.map { (l, r) ->
                Fury3.GroupMember.newBuilder().setLogin(l).setNickname(server.accounts[l]?.nickname ?: l).setRole(r).build()
            }).build()
    }

    private fun result(s: Session, reqId: Long, id: String, text: String) =
        s.send(server.env(reqId) { groupActionResult = Fury3.GroupActionResult.newBuilder().setGroupId(id).setMessage(text).build() })

    private fun roleChanged(g: Group, login: String, r: GroupRole) {
        val e = server.env { groupRoleChanged = Fury3.GroupRoleChanged.newBuilder().setGroupId(g.id).setLogin(login).setRole(r).build() }
        (members(g.id) + login).forEach { server.toUser(it, e) }
    }

    private fun drop(g: Group) {
        val e = server.env { groupDeleted = Fury3.GroupDeleted.newBuilder().setGroupId(g.id).build() }
        g.roles.keys.forEach { server.toUser(it, e) }
        byId.remove(g.id)
        server.messages.values.removeIf { it.key == "g:${g.id}" }
    }

    fun leave(me: String, id: String) {
        val g = byId[id] ?: return
        val wasOwner = g.roles[me] == GroupRole.GROUP_ROLE_OWNER
        if (g.roles[me] != GroupRole.GROUP_ROLE_BAN) g.roles.remove(me)
        if (wasOwner) {
            val heir = g.roles.entries.filter { rank(it.value) >= 2 }.maxByOrNull { rank(it.value) }
            if (heir == null) return drop(g)
            g.roles[heir.key] = GroupRole.GROUP_ROLE_OWNER
            roleChanged(g, heir.key, GroupRole.GROUP_ROLE_OWNER)
        }
        server.toUser(me, server.env { groupActionResult = Fury3.GroupActionResult.newBuilder().setGroupId(id).setMessage("Group left successfully").build() })
    }

    /** Serves the group and directory bodies; false for anything else. */
    fun handle(s: Session, me: String, e: Fury3.Envelope): Boolean {
        val req = e.reqId
        when (e.bodyCase) {
            Fury3.Envelope.BodyCase.GROUP_CREATE -> {
                val c = e.groupCreate
                val id = Server.norm(c.groupId)
                when {
                    id.length !in 3..20 || !id.matches(Server.LOGIN_RE) -> result(s, req, id, "ID только латиница (a-z) и цифры, от 3 символов")
                    c.name.isBlank() -> result(s, req, id, "НАЗВАНИЕ НЕ МОЖЕТ БЫТЬ ПУСТЫМ")
                    server.taken(id) -> result(s, req, id, "ID УЖЕ ЗАНЯТ")
                    else -> {
                        val g = Group(id, c.name.trim(), c.isPublic).also { byId[id] = it }
                        g.roles[me] = GroupRole.GROUP_ROLE_OWNER
                        server.toUser(me, info(g, me))
                        result(s, req, id, "Group created successfully")
                    }
                }
            }
            Fury3.Envelope.BodyCase.GROUP_DELETE -> byId[Server.norm(e.groupDelete.groupId)]?.let { g ->
                if (g.roles[me] == GroupRole.GROUP_ROLE_OWNER) drop(g) else result(s, req, g.id, "УДАЛИТЬ ГРУППУ МОЖЕТ ТОЛЬКО ВЛАДЕЛЕЦ")
            }
            Fury3.Envelope.BodyCase.GROUP_JOIN -> {
                val id = Server.norm(e.groupJoin.groupId)
                val g = byId[id]
                val denied = when {
                    g == null -> "ГРУППА НЕ НАЙДЕНА"
                    g.roles[me] == GroupRole.GROUP_ROLE_BAN -> "ВЫ ЗАБЛОКИРОВАНЫ В ГРУППЕ"
                    rank(g, me) >= 2 -> null
                    !g.isPublic && !server.inviteSeen(me, e.groupJoin.inviteSrvId, id) -> "ГРУППА ЗАКРЫТА: НУЖНО ПРИГЛАШЕНИЕ"
                    else -> null
                }
                if (denied != null || g == null) {
                    s.send(server.env(req) { joinDenied = Fury3.JoinDenied.newBuilder().setGroupId(id).setReason(denied ?: "").build() })
                } else {
                    if (rank(g, me) < 2) g.roles[me] = GroupRole.GROUP_ROLE_USER
                    server.toUser(me, info(g, me))
                    roleChanged(g, me, g.roles.getValue(me))
                }
            }
            Fury3.Envelope.BodyCase.GROUP_INFO_REQUEST -> {
                val id = Server.norm(e.groupInfoRequest.groupId)
                val g = byId[id]
                if (g != null && canRead(me, id, 0)) s.send(info(g, me).toBuilder().setReqId(req).build())
                else s.send(server.env(req) { joinDenied = Fury3.JoinDenied.newBuilder().setGroupId(id).setReason("ГРУППА НЕДОСТУПНА").build() })
            }
            Fury3.Envelope.BodyCase.GROUP_SETTINGS -> {
                val c = e.groupSettings
                val g = byId[Server.norm(c.groupId)] ?: return true
                if (rank(g, me) < 4) return true.also { result(s, req, g.id, "НЕТ ПРАВ") }
                if (c.name.isNotBlank()) g.name = c.name.trim()
                g.allowVoice = c.allowVoice; g.allowImage = c.allowImage; g.allowVideo = c.allowVideo
                g.isChannel = c.isChannel; g.isPublic = c.isPublic; g.description = c.description
                if (c.avatar.isNotEmpty()) g.avatar = c.avatar
                members(g.id).forEach { server.toUser(it, info(g, it)) }
                result(s, req, g.id, "Settings saved")
            }
            Fury3.Envelope.BodyCase.GROUP_REMOVE_MEMBER -> {
                val c = e.groupRemoveMember
                val g = byId[Server.norm(c.groupId)] ?: return true
                val who = Server.norm(c.login)
                if (!isAdmin(g, me) || rank(g, who) >= rank(g, me) || g.roles[who] == null) return true.also { result(s, req, g.id, "НЕТ ПРАВ") }
                g.roles.remove(who)
                server.toUser(who, server.env { groupDeleted = Fury3.GroupDeleted.newBuilder().setGroupId(g.id).build() })
                members(g.id).forEach { server.toUser(it, info(g, it)) }
            }
            Fury3.Envelope.BodyCase.GROUP_SET_ROLE -> {
                val c = e.groupSetRole
                val g = byId[Server.norm(c.groupId)] ?: return true
                val who = Server.norm(c.login)
                val mine = rank(g, me)
                val owner = mine == 5 && c.role == GroupRole.GROUP_ROLE_OWNER && who != me
                val allowed = g.roles[who] != null && mine >= 3 && rank(g, who) < mine &&
                    (rank(c.role) < mine || owner) && c.role != GroupRole.GROUP_ROLE_GUEST && c.role != GroupRole.GROUP_ROLE_UNSPECIFIED
                if (!allowed) return true.also { result(s, req, g.id, "НЕТ ПРАВ") }
                g.roles[who] = c.role
                roleChanged(g, who, c.role)
                if (owner) { g.roles[me] = GroupRole.GROUP_ROLE_ADMIN; roleChanged(g, me, GroupRole.GROUP_ROLE_ADMIN) }
            }
            Fury3.Envelope.BodyCase.GROUP_PROPOSE_BAN -> {
                val c = e.groupProposeBan
                val g = byId[Server.norm(c.groupId)] ?: return true
                val who = Server.norm(c.login)
                if (rank(g, me) < 2 || rank(g, who) !in 1..2) return true
                val nick = server.accounts[me]?.nickname ?: me
                val push = server.env {
                    proposeBanNotice = Fury3.ProposeBanNotice.newBuilder().setGroupId(g.id).setText("$nick предлагает заблокировать $who в ${g.name}").build()
                }
                g.roles.filter { rank(it.value) >= 3 }.keys.forEach { server.toUser(it, push) }
            }
            Fury3.Envelope.BodyCase.SEARCH_REQUEST -> {
                val q = Server.norm(e.searchRequest.query)
                val users = server.accounts.values.filter {
                    q.isNotEmpty() && !it.privateMode && it.login != me && (q in it.login || q in it.nickname.lowercase())
                }.map {
                    Fury3.SearchHit.newBuilder().setId(it.login).setName(it.nickname).setAvatar(it.avatar).build()
                }
                val found = byId.values.filter { q.isNotEmpty() && it.isPublic && (q in it.id || q in it.name.lowercase()) }.map {
                    Fury3.SearchHit.newBuilder().setId(it.id).setName(it.name).setIsGroup(true).setIsChannel(it.isChannel)
                        .setDescription(it.description).setMemberCount(members(it.id).size).setAvatar(it.avatar).build()
                }
                val hits = users + found
                s.send(server.env(req) { searchResult = Fury3.SearchResult.newBuilder().setTotalCount(hits.size).addAllHits(hits.take(50)).build() })
            }
            Fury3.Envelope.BodyCase.RECOMMENDATIONS_REQUEST -> {
                val items = byId.values.filter { it.isPublic && rank(it, me) < 2 && it.roles[me] != GroupRole.GROUP_ROLE_BAN }
                    .sortedByDescending { members(it.id).size }.take(20).map {
                        Fury3.Recommendation.newBuilder().setGroupId(it.id).setName(it.name).setDescription(it.description)
                            .setMemberCount(members(it.id).size).setIsChannel(it.isChannel).build()
                    }
                s.send(server.env(req) { recommendations = Fury3.Recommendations.newBuilder().addAllItems(items).build() })
            }
            else -> return false
        }
        return true
    }
}
