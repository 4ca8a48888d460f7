package platform

import org.bytedeco.javacv.FFmpegFrameGrabber
import platform.linux.V4l2Cameras
import platform.windows.DshowCameras

/**
 * Enumerates camera devices and opens a capture session by device name.
 * Implemented per OS via DirectShow ([DshowCameras]) or Video4Linux2 ([V4l2Cameras]).
 */
interface CameraDevices {
    /**
     * Device names as accepted by open.
     */
    fun list(): List<String>

    /**
     * Drops any cached device list so the next list() enumerates again.
     */
    fun invalidate()

    /**
     * Open the named camera at [preferredFps].
     */
    fun open(deviceName: String, preferredFps: Double): FFmpegFrameGrabber

    companion object {
        /** Chosen for the host OS on first use. */
        val current: CameraDevices by lazy {
            // Other systems throw on first access, and since the delegate is lazy, later accesses
            // try again.
            when {
                Os.isWindows -> DshowCameras
                Os.isLinux -> V4l2Cameras
                else -> throw IllegalStateException("Unsupported OS for camera capture: ${System.getProperty("os.name")}")
            }
        }
    }
}
