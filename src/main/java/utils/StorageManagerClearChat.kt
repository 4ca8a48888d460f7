package utils

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StorageManager.clearChatItems(daysToKeep: Int, chatId: String) {
    withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Cutoff is daysToKeep whole days before now; 7 days is 604,800,000 ms back. Zero or
        // negative days gives Long.MAX_VALUE, so every item of the chat counts as old.
        val thresholdTime = if (daysToKeep > 0) now - (daysToKeep * 24L * 60 * 60 * 1000) else Long.MAX_VALUE

        val msgIdsToDelete = mutableListOf<Long>()
        val itemsToRemove = mutableListOf<StorageFileItem>()

        // Collect this chat's items in range and drop them from the in-memory map
        val iter = diskFileMap.values.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (item.chatId == chatId) {
                // Zero deletes everything regardless of timestamp; negative values also match
                // everything via the threshold.
                val shouldDelete = if (daysToKeep == 0) true else item.timestamp < thresholdTime

                if (shouldDelete) {
                    // Items with no positive msgId lose their file but delete no message row.
                    if (item.msgId > 0) msgIdsToDelete.add(item.msgId)
                    itemsToRemove.add(item)
                    iter.remove()
                }
            }
        }

        // Files still referenced by messages outside this batch must survive
        val keep = dao.filenamesStillReferenced(itemsToRemove.map { it.fileName }, msgIdsToDelete)

        itemsToRemove.forEach { item ->
            if (!keep.contains(item.fileName)) {
                if (item.file.exists()) item.file.delete()
                // Also remove any leftover partial file
                File(item.file.parent, item.fileName + ".part").delete()
            }
        }

        if (msgIdsToDelete.isNotEmpty()) {
            dao.deleteMessagesByIds(msgIdsToDelete)
            // A full clear also resets the contact's preview fields
            if (daysToKeep == 0) {
                dao.getContact(chatId)?.let {
                    dao.insertContact(it.copy(lastMessage = "", unreadCount = 0))
                }
            }
        }

        // Rescan runs even when nothing matched, refreshing totals.
        scanStorage()
    }
}
