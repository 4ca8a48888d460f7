/*
 * Stores a storage scan's chat summaries and orphan totals, then clears loading.
 */
package utils

internal fun StorageManager.applyScanResult(
    list: List<ChatStorageSummary>,
    orphanList: List<StorageFileItem>
) {
    chats = list
    orphanSize = orphanList.sumOf { it.sizeBytes }
    orphanCount = orphanList.size
    isLoading = false
}
