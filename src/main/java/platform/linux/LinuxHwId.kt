/*
 * Uses the trimmed text of /etc/machine-id as the fingerprint, and falls back to
 * collectMacFingerprint when the file is absent or blank or reading it throws.
 */
package platform.linux

import java.io.File

import platform.HwIdProvider
import platform.collectMacFingerprint

/** Linux fingerprint from `/etc/machine-id`, falling back to the MAC fingerprint. */
object LinuxHwId : HwIdProvider {
    override fun collectFingerprint(): String? = readMachineId() ?: collectMacFingerprint()

    private fun readMachineId(): String? = try {
        val f = File("/etc/machine-id")
        if (!f.isFile) null else {
            val id = f.readText().trim()
            id.ifEmpty { null }
        }
    } catch (_: Exception) {
        null
    }
}
