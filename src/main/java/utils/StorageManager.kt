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
import kotlinx.coroutines.withContext
import network.GlobalState

class StorageManager(
    private val dao: MessengerDao,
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
    
    private val diskFileMap = ConcurrentHashMap<String, StorageFileItem>()

    /**
     * Scan disk and database to build storage summary.
     * This performs IO and heavy calculation.
     */
    fun scanStorage() {
        // Must have valid uploads dir
        val dir = GlobalState.uploadsDir ?: return

        isLoading = true
        
        scope.launch(Dispatchers.IO) {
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
              }.sortedByDescending { it.sizeBytes }
            println("Groupdet found: ${chatGroups.size}")
              
              // Orphans
              val orphans = diskFileMap.values.filter { it.chatId == null && !avatars.contains(it.fileName) }
              
            withContext(Dispatchers.Main) {
                  chats = chatGroups
                  orphanSize = orphans.sumOf { it.sizeBytes }
                  orphanCount = orphans.size
                  isLoading = false
            }
        }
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
        scope.launch(Dispatchers.IO) {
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
        }
    }
}
