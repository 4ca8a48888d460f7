/*
 * Builds a fingerprint string from the machine's network cards, returning null when none qualify
 * or enumeration throws.
 */
package platform

import java.net.NetworkInterface
import java.util.Collections

/**
 * Fingerprint from the MAC addresses of non-loopback, non-virtual network
 * interfaces, sorted and joined with commas.
 */
fun collectMacFingerprint(): String? = try {
    val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
    // Sorting after removing duplicates makes the result independent of enumeration order, so the
    // same hardware gives the same string.
    Collections.list(ifaces).asSequence()
        .filter { try { !it.isLoopback && !it.isVirtual && it.hardwareAddress != null } catch (e: Exception) { false } }
        .mapNotNull { nic ->
            val mac = nic.hardwareAddress ?: return@mapNotNull null
            // Empty or all-zero hardware addresses are skipped.
            if (mac.isEmpty() || mac.all { it == 0.toByte() }) return@mapNotNull null
            mac.joinToString(":") { "%02x".format(it) }
        }
        .distinct()
        .sorted()
        .toList()
        .takeIf { it.isNotEmpty() }
        ?.joinToString(",")
} catch (e: Exception) {
    null
}
