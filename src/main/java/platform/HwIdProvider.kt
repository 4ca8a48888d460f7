/*
 * Picks a hardware fingerprint source once, on first access: Windows and Linux get their own, and
 * any other OS falls back to the Windows one.
 */
package platform

import platform.linux.LinuxHwId
import platform.windows.WindowsHwId

/**
 * Per-machine hardware fingerprint, implemented per OS.
 */
interface HwIdProvider {
    fun collectFingerprint(): String?

    companion object {
        val current: HwIdProvider by lazy {
            when {
                Os.isWindows -> WindowsHwId
                Os.isLinux -> LinuxHwId
                else -> WindowsHwId
            }
        }
    }
}
