package network

import java.security.MessageDigest
import java.util.UUID
import platform.HwIdProvider
import utils.Prefs

/**
 * Get hardware ID (cached in memory, hash-based, persisted in Prefs).
 * Priority: cache in memory -> saved in Prefs -> compute and save.
 */
@Volatile private var cachedHwId: String? = null
private val hwIdLock = Any()

fun getHwId(): String {
    cachedHwId?.let { return it }
    synchronized(hwIdLock) {
        // Checked again under the lock so only one thread computes and saves the id.
        cachedHwId?.let { return it }
        // Try Prefs first
        val saved = Prefs.getString("hw", null)
        // A blank saved value is ignored and a new id is computed.
        if (saved != null && saved.isNotBlank()) {
            cachedHwId = saved
            return saved
        }
        // Compute via platform provider, fall back to a random generated id
        val stable = HwIdProvider.current.collectFingerprint()?.takeIf { it.isNotBlank() }
        val fullId = if (stable != null) {
            "hw_" + sha256(stable)
        } else {
            // The random fallback has no "hw_" prefix, and once saved in Prefs it stays the id
            // across restarts.
            sha256("gen_" + UUID.randomUUID().toString())
        }
        cachedHwId = fullId
        Prefs.putString("hw", fullId)
        return fullId
    }
}

private fun sha256(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    return bytes.joinToString("") { "%02x".format(it) }
}
