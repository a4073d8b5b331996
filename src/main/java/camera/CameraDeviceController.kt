/*
 * Opens one camera by id through CameraManager and tracks its lifecycle as a CameraState, the open
 * device and its current capture session. Opening starts in tryOpenCamera, which goes ahead only
 * when the manager lists the id. The results arrive on handler through CameraStateCallback, which
 * writes device, errorCode and state back into this controller. reconfigure needs an open device
 * and swaps sessions, parking the old one in releasingSessions until its onClosed arrives.
 * finishClose tears everything down to CLOSED. The fields are plain public vars with no locking.
 */
package camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log
import android.view.Surface

enum class CameraState {
    CLOSED, CLOSING, PENDING_OPEN, OPENING, OPENED, RELEASING, OPENING_WITH_ERROR, REOPENING, REOPENING_QUIRK
}

class OpenRetryTask(@JvmField val controller: CameraDeviceController)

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

    /**
     * If the id is not listed yet, the controller only records PENDING_OPEN and opens nothing.
     */
    fun tryOpenCamera(fromReopen: Boolean) {
        if (cameraId in cameraManager.cameraIdList) {
            tryForceOpenCamera(fromReopen)
        } else {
            state = CameraState.PENDING_OPEN
        }
    }

    fun tryForceOpenCamera(fromReopen: Boolean) {
        // OPENING is set before openCamera is called, so a throw from the manager leaves the state
        // at OPENING.
        state = CameraState.OPENING
        cameraManager.openCamera(cameraId, stateCallback, handler)
    }

    /** Replaces the capture session; the old one is kept in [releasingSessions] until it is closed. */
    @Suppress("DEPRECATION")
    fun reconfigure() {
        // The old session is added before close() so that its onClosed finds it and removes it.
        // session stays null until onConfigured runs, and it stays null if configuration fails.
        session?.let {
            releasingSessions.add(it)
            it.close()
        }
        session = null
        device!!.createCaptureSession(listOf(Surface(SurfaceTexture(0))), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                session = s
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {}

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
        /**
         * Scans the public ERROR_ constants of CameraDevice.StateCallback by reflection and
         * returns the name whose value equals code, or UNKNOWN ERROR when none does.
         */
        @JvmStatic
        fun errorName(code: Int) = CameraDevice.StateCallback::class.java.fields
            .firstOrNull { it.name.startsWith("ERROR_") && it.getInt(null) == code }?.name ?: "UNKNOWN ERROR"
    }
}
