/*
 * Closed set of message-related actions held as immutable data, so a when over MessageAction can
 * cover every subtype without an else branch.
 */
package data

sealed class MessageAction {
    data class ShowNotification(val chatId: String, val body: String, val nickname: String): MessageAction()
    data class SendAck(val serverId: Long, val target: String): MessageAction()
    data class RequestGroupHistory(val chatId: String, val serverId: Long): MessageAction()
    data class DownloadFiles(val filenames: List<String>, val msgLocalId: Long, val deletedMsg: MessageEntity? = null) : MessageAction()
}
