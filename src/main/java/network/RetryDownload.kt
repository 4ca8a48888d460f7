/*
 * Re-queues an attachment download with the last flag true. Complex messages are marked
 * "DOWNLOADING", and each file named in their JSON payload is queued. Other messages clear the
 * path and queue their text as the file name.
 */
package network

import data.MessageEntity
import utils.PayloadHelper

suspend fun NetworkClient.retryDownload(msg: MessageEntity) {
    if (msg.msgType == "complex") {
        dao.updateAttachmentPathById(msg.localId, "DOWNLOADING")
        val payload = PayloadHelper.fromJson(msg.text)
        payload?.files?.forEach { fileData ->
            fileTransferManager.addToDownloadQueue(
                fileData.name, msg.localId, msg.chatId, msg.timestamp, true
            )
        }
    } else {
        dao.updateAttachmentPathById(msg.localId, null)
        fileTransferManager.addToDownloadQueue(
            msg.text, msg.localId, msg.chatId, msg.timestamp, true
        )
    }
}
