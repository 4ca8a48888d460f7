package utils

// Orders summaries by total size, largest first
class ChatStorageSummaryComparator : Comparator<ChatStorageSummary> {
    /**
     * Arguments swapped to sort descending; equal sizes compare as zero.
     */
    override fun compare(a: ChatStorageSummary, b: ChatStorageSummary): Int =
        b.totalSize.compareTo(a.totalSize)
}
