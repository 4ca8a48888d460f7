/*
 * Snapshot of a byte limit, current usage and an optional oldest-on-disk value.
 */
package network

data class ChatSnap(val limitBytes: Long, val usage: Long, val oldestOnDisk: Long?)
