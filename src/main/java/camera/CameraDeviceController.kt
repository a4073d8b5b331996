package camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log
import android.view.Surface

/** Kind 27 branches on the ordinals, so the order of these constants matters. */
enum class CameraState {
    CLOSED, CLOSING, PENDING_OPEN, OPENING, OPENED, RELEASING, OPENING_WITH_ERROR, REOPENING, REOPENING_QUIRK
}

class OpenRetryTask(@JvmField val controller: CameraDeviceController)

/** Opens, configures and closes the camera [cameraId], with its callbacks on [handler]. */
class CameraDeviceController(
    @JvmField val cameraManager: CameraManager,
    @JvmField val cameraId: String,
    @JvmField val handler: Handler
) {
    @JvmField var state = CameraState.CLOSED
    @JvmField var device: CameraDevice? = null
    @JvmField var session: CameraCaptureSession? = null
    @JvmField var errorCode = 0
    @JvmField var configAndCloseActive = false
    @JvmField var configAndClosePending = false
    @JvmField val releasingSessions = HashSet<CameraCaptureSession>()
    @JvmField val stateCallback = CameraStateCallback(this)

    /** Waits in PENDING_OPEN while the camera is not available. */
    fun tryOpenCamera(fromReopen: Boolean) {
        if (cameraId in cameraManager.cameraIdList) {
            tryForceOpenCamera(fromReopen)
        } else {
            state = CameraState.PENDING_OPEN
        }
    }

    fun tryForceOpenCamera(fromReopen: Boolean) {
        debugLog("Opening camera $cameraId, reopen: $fromReopen", null)
        state = CameraState.OPENING
        cameraManager.openCamera(cameraId, stateCallback, handler)
    }

    /** Replaces the capture session; the old one is kept in [releasingSessions] until it is closed. */
    @Suppress("DEPRECATION")
    fun reconfigure() {
        session?.let {
            releasingSessions.add(it)
            it.close()
        }
        session = null
        device!!.createCaptureSession(listOf(Surface(SurfaceTexture(0))), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                session = s
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {
                debugLog("Capture session configuration failed", null)
            }

            override fun onClosed(s: CameraCaptureSession) {
                releasingSessions.remove(s)
            }
        }, handler)
    }

    fun finishClose() {
        device?.close()
        device = null
        session = null
        state = CameraState.CLOSED
    }

    fun debugLog(msg: String, t: Throwable?) {
        Log.d("CameraDeviceController", msg, t)
    }

    companion object {
        @JvmStatic
        fun errorName(code: Int) = when (code) {
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "ERROR_CAMERA_IN_USE"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "ERROR_MAX_CAMERAS_IN_USE"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "ERROR_CAMERA_DISABLED"
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "ERROR_CAMERA_DEVICE"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "ERROR_CAMERA_SERVICE"
            else -> "UNKNOWN ERROR"
        }
    }
}
