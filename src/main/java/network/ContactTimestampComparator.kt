package network

import data.Contact

// Falls back to newest-first by timestamp when the previous comparator ties.
class ContactTimestampComparator(private val previous: Comparator<Contact>) : Comparator<Contact> {
    /**
     * Reverse timestamp order, e.g. 200 before 100; equal timestamps compare as zero.
     */
    override fun compare(a: Contact, b: Contact): Int {
        // The previous ordering wins whenever it distinguishes the two contacts.
        val prev = previous.compare(a, b)
        return when {
            prev != 0 -> prev
            else -> compareValues(b.timestamp, a.timestamp)
        }
    }
}
