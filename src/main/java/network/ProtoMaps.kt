/*
 * Converts between the Fury3 protobuf types and the app's string-based message types, roles and
 * sync modes, and its JSON payload models. The small enum mappings feed two larger converters.
 * storedPayload turns an inbound Message's oneof content into the string the app stores.
 * toSendMessage parses a MessageEntity's text back into the matching protobuf body. Complex
 * messages go through the private complexFromProto and complexToProto pair, which reuse the type
 * and file-type mappings. The object holds no state, so calls need no order.
 */
package network

import data.MessageEntity
import fury.v3.Fury3
import utils.ActionHelper
import utils.ComplexPayload
import utils.EditDeletePayload
import utils.FileData
import utils.PayloadHelper
import utils.ReactionPayload
import utils.RecommendationItem
import utils.ReplyData
import utils.SearchHit

object ProtoMaps {

    // --- MsgType <-> app string `type` ---
    fun typeName(type: Fury3.MsgType): String = when (type) {
        // Any constant not listed, such as an unspecified or unrecognized value, falls back to
        // "text". "file" is never produced, so a stored "file" type comes back as "complex" after
        // a round trip.
        Fury3.MsgType.MSG_TYPE_TEXT -> "text"
        Fury3.MsgType.MSG_TYPE_VOICE -> "voice"
        Fury3.MsgType.MSG_TYPE_IMAGE -> "image"
        Fury3.MsgType.MSG_TYPE_VIDEO -> "video"
        Fury3.MsgType.MSG_TYPE_COMPLEX -> "complex"
        Fury3.MsgType.MSG_TYPE_SYSTEM -> "system"
        Fury3.MsgType.MSG_TYPE_CALL -> "call"
        Fury3.MsgType.MSG_TYPE_EDIT -> "edit"
        Fury3.MsgType.MSG_TYPE_DELETE -> "delete"
        Fury3.MsgType.MSG_TYPE_REACTION -> "reaction"
        else -> "text"
    }

    /**
     * Matching is case-sensitive. Both "file" and "complex" map to COMPLEX, and a null or unknown
     * name maps to TEXT, so msgType(typeName(x)) returns x only for the listed constants.
     */
    fun msgType(name: String?): Fury3.MsgType = when (name) {
        "text" -> Fury3.MsgType.MSG_TYPE_TEXT
        "voice" -> Fury3.MsgType.MSG_TYPE_VOICE
        "image" -> Fury3.MsgType.MSG_TYPE_IMAGE
        "video" -> Fury3.MsgType.MSG_TYPE_VIDEO
        "file", "complex" -> Fury3.MsgType.MSG_TYPE_COMPLEX
        "system" -> Fury3.MsgType.MSG_TYPE_SYSTEM
        "call" -> Fury3.MsgType.MSG_TYPE_CALL
        "edit" -> Fury3.MsgType.MSG_TYPE_EDIT
        "delete" -> Fury3.MsgType.MSG_TYPE_DELETE
        "reaction" -> Fury3.MsgType.MSG_TYPE_REACTION
        else -> Fury3.MsgType.MSG_TYPE_TEXT
    }

    // --- GroupRole <-> app string role ---
    fun roleName(role: Fury3.GroupRole): String = when (role) {
        // Unlisted roles, including GROUP_ROLE_UNSPECIFIED, read as "guest". For example,
        // roleEnum("mod") gives UNSPECIFIED, which this turns into "guest".
        Fury3.GroupRole.GROUP_ROLE_GUEST -> "guest"
        Fury3.GroupRole.GROUP_ROLE_USER -> "user"
        Fury3.GroupRole.GROUP_ROLE_MODERATOR -> "moderator"
        Fury3.GroupRole.GROUP_ROLE_ADMIN -> "admin"
        Fury3.GroupRole.GROUP_ROLE_OWNER -> "owner"
        Fury3.GroupRole.GROUP_ROLE_BAN -> "ban"
        else -> "guest"
    }

    /**
     * The name is lowercased first, so "ADMIN" and "Admin" both give GROUP_ROLE_ADMIN. A null or
     * any other name gives UNSPECIFIED, not guest.
     */
    fun roleEnum(name: String?): Fury3.GroupRole = when (name?.lowercase()) {
        "guest" -> Fury3.GroupRole.GROUP_ROLE_GUEST
        "user" -> Fury3.GroupRole.GROUP_ROLE_USER
        "moderator" -> Fury3.GroupRole.GROUP_ROLE_MODERATOR
        "admin" -> Fury3.GroupRole.GROUP_ROLE_ADMIN
        "owner" -> Fury3.GroupRole.GROUP_ROLE_OWNER
        "ban" -> Fury3.GroupRole.GROUP_ROLE_BAN
        else -> Fury3.GroupRole.GROUP_ROLE_UNSPECIFIED
    }

    // --- ChatSyncMode <-> app string mode; anything unknown maps to tail ---
    fun chatSyncMode(mode: String): Fury3.ChatSyncMode = when (mode) {
        "forward" -> Fury3.ChatSyncMode.CHAT_SYNC_FORWARD
        "back" -> Fury3.ChatSyncMode.CHAT_SYNC_BACK
        else -> Fury3.ChatSyncMode.CHAT_SYNC_TAIL
    }

    /**
     * Every constant other than forward and back, tail included, reads as "tail". Only "forward",
     * "back" and "tail" survive a round trip through chatSyncMode.
     */
    fun chatSyncModeName(mode: Fury3.ChatSyncMode): String = when (mode) {
        Fury3.ChatSyncMode.CHAT_SYNC_FORWARD -> "forward"
        Fury3.ChatSyncMode.CHAT_SYNC_BACK -> "back"
        else -> "tail"
    }

    // --- Message (oneof content) -> the app's existing JSON/DB payload strings ---
    fun storedPayload(msg: Fury3.Message): String = when (msg.contentCase) {
        // A plain body is stored unchanged, while the action types are re-encoded in the app's
        // JSON form.
        Fury3.Message.ContentCase.BODY -> msg.body
        Fury3.Message.ContentCase.EDIT ->
            ActionHelper.toJson(EditDeletePayload(targetId = msg.edit.targetId, newText = msg.edit.newText))
        // A delete uses the same payload shape as an edit, with newText empty, so the two differ
        // only by message type.
        Fury3.Message.ContentCase.DELETE ->
            ActionHelper.toJson(EditDeletePayload(targetId = msg.delete.targetId, newText = ""))
        Fury3.Message.ContentCase.REACTION ->
            ActionHelper.reactionToJson(ReactionPayload(targetId = msg.reaction.targetId, emoji = msg.reaction.emoji))
        // Complex content is rebuilt as a ComplexPayload before JSON encoding. A message with no
        // content set, or an unlisted case, stores an empty string.
        Fury3.Message.ContentCase.COMPLEX -> PayloadHelper.toJson(complexFromProto(msg.complex))
        else -> ""
    }

    // --- MessageEntity -> outbound SendMessage ---
    fun toSendMessage(msg: MessageEntity): Fury3.SendMessage {
        // Target, local id and guid are set for every type. The when below then picks the msgType
        // and exactly one content field.
        val b = Fury3.SendMessage.newBuilder()
            .setTarget(msg.chatId)
            .setLocalId(msg.localId)
            .setGuid(msg.guid)
        when (msg.msgType) {
            "edit" -> ActionHelper.fromJson(msg.text).let {
                // The parsed payload is nullable. When it is null, the edit goes out with targetId
                // 0 and empty text instead of failing.
                b.setMsgType(Fury3.MsgType.MSG_TYPE_EDIT)
                    .setEdit(Fury3.EditBody.newBuilder().setTargetId(it?.targetId ?: 0L).setNewText(it?.newText ?: ""))
            }
            "delete" -> ActionHelper.fromJson(msg.text).let {
                // Uses the same parser as edit, but only targetId is sent. Unparseable text gives
                // target 0.
                b.setMsgType(Fury3.MsgType.MSG_TYPE_DELETE)
                    .setDelete(Fury3.DeleteBody.newBuilder().setTargetId(it?.targetId ?: 0L))
            }
            "reaction" -> ActionHelper.reactionFromJson(msg.text).let {
                // Reactions use their own JSON parser, with the same 0 and empty-string fallbacks.
                b.setMsgType(Fury3.MsgType.MSG_TYPE_REACTION)
                    .setReaction(Fury3.ReactionBody.newBuilder().setTargetId(it?.targetId ?: 0L).setEmoji(it?.emoji ?: ""))
            }
            // a plain file message keeps the file name in `text`, not JSON.
            "file" -> b.setMsgType(Fury3.MsgType.MSG_TYPE_COMPLEX)
                .setComplex(Fury3.ComplexBody.newBuilder()
                    .addFiles(Fury3.ComplexFile.newBuilder().setName(msg.text).setType(Fury3.ComplexFileType.COMPLEX_FILE_FILE)))
            "complex" -> b.setMsgType(Fury3.MsgType.MSG_TYPE_COMPLEX)
                .setComplex(complexToProto(PayloadHelper.fromJson(msg.text)))
            // every other type carries its content in `body`.
            else -> b.setMsgType(msgType(msg.msgType)).setBody(msg.text)
        }
        return b.build()
    }

    // --- Group members ---
    fun toMember(m: Fury3.GroupMember): GroupMemberInfo =
        GroupMemberInfo(login = m.login, nickname = m.nickname, role = roleName(m.role))

    // --- Directory / search ---
    fun toSearchHit(hit: Fury3.SearchHit) = SearchHit(
        id = hit.id, name = hit.name, isGroup = hit.isGroup, isChannel = hit.isChannel,
        description = hit.description, count = hit.memberCount, avatar = hit.avatar
    )

    fun toRecommendation(item: Fury3.Recommendation) = RecommendationItem(
        groupId = item.groupId, groupName = item.name, description = item.description,
        count = item.memberCount, isChannel = item.isChannel
    )

    // --- Contact sync ---
    fun toContactDto(c: Fury3.Contact) = ContactSyncItemDto(
        login = c.login, localname = c.localName, is_muted = c.muted, is_group = c.isGroup
    )

    fun toTabDto(tab: Fury3.ContactTab) = ContactSyncTabDto(
        name = tab.name, position = tab.position, members = tab.membersList
    )

    // --- Complex (text + reply + files) <-> ComplexPayload ---

    private fun complexFromProto(body: Fury3.ComplexBody): ComplexPayload {
        // Reply stays null unless the proto has one set. Its enum msgType becomes the app string
        // through typeName.
        val reply = if (body.hasReply()) {
            val r = body.reply
            ReplyData(
                id = r.serverId, nick = r.nick, text = r.text,
                filename = r.filename, senderId = r.sender, msgType = typeName(r.msgType)
            )
        } else null
        // Files keep their list order. Each enum type becomes a string through fileTypeName.
        return ComplexPayload(
            text = body.text,
            reply = reply,
            files = body.filesList.map { FileData(name = it.name, type = fileTypeName(it.type)) },
            isForwarded = body.forwarded
        )
    }

    private fun complexToProto(payload: ComplexPayload?): Fury3.ComplexBody {
        val b = Fury3.ComplexBody.newBuilder()
        // A null payload yields an empty ComplexBody with default field values.
        if (payload == null) return b.build()
        // Null text becomes "" because protobuf string setters reject null.
        b.text = payload.text ?: ""
        b.forwarded = payload.isForwarded
        // Null ids become 0 and null strings "" for the same reason. The reply's type string goes
        // through msgType, so an unknown type is sent as TEXT.
        payload.reply?.let { r ->
            b.reply = Fury3.Reply.newBuilder()
                .setServerId(r.id ?: 0L)
                .setNick(r.nick ?: "")
                .setText(r.text ?: "")
                .setFilename(r.filename ?: "")
                .setSender(r.senderId ?: "")
                .setMsgType(msgType(r.msgType))
                .build()
        }
        // A null file list adds nothing. Each type string goes through fileTypeEnum, so unknown
        // types become COMPLEX_FILE_FILE.
        payload.files?.forEach { f -> b.addFiles(Fury3.ComplexFile.newBuilder().setName(f.name).setType(fileTypeEnum(f.type))) }
        return b.build()
    }

    /**
     * Unlisted constants, including COMPLEX_FILE_FILE, read as "file".
     */
    private fun fileTypeName(type: Fury3.ComplexFileType): String = when (type) {
        Fury3.ComplexFileType.COMPLEX_FILE_IMAGE -> "image"
        Fury3.ComplexFileType.COMPLEX_FILE_VIDEO -> "video"
        Fury3.ComplexFileType.COMPLEX_FILE_VOICE -> "voice"
        else -> "file"
    }

    /**
     * Mirrors fileTypeName. For example, "image" gives IMAGE and reads back as "image", while
     * "audio" gives FILE and reads back as "file".
     */
    private fun fileTypeEnum(type: String): Fury3.ComplexFileType = when (type) {
        "image" -> Fury3.ComplexFileType.COMPLEX_FILE_IMAGE
        "video" -> Fury3.ComplexFileType.COMPLEX_FILE_VIDEO
        "voice" -> Fury3.ComplexFileType.COMPLEX_FILE_VOICE
        else -> Fury3.ComplexFileType.COMPLEX_FILE_FILE
    }
}
