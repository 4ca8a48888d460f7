package platform.windows

import platform.HwIdProvider
import platform.collectMacFingerprint

/** Windows: uses the generic MAC fingerprint collector. */
object WindowsHwId : HwIdProvider {
    /**
     * Shares the generic MAC-based fingerprint rather than reading Windows-specific identifiers.
     */
    override fun collectFingerprint() = collectMacFingerprint()
}
