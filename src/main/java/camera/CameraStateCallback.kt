/*
 * Receives device events for one CameraDeviceController and writes the outcome into it. An open
 * stores the device and clears errorCode. A disconnect closes the device and forgets it, ending at
 * CLOSED. An error closes the device, records the code, moves to REOPENING and schedules a reopen.
 */
package camera

import android.hardware.camera2.CameraDevice
import app.dispatch.DispatchTask
import platform.ReopenTask

class CameraStateCallback(@JvmField val controller: CameraDeviceController) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        controller.device = camera
        controller.errorCode = 0
        controller.state = CameraState.OPENED
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        controller.device = null
        controller.state = CameraState.CLOSED
    }

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
        controller.device = null
        controller.errorCode = error
        controller.state = CameraState.REOPENING
        scheduleReopen()
    }

    fun shouldForceOpen() = controller.state == CameraState.REOPENING_QUIRK

    fun scheduleReopen() {
        // The reopen does not run at once; it is posted to the controller's handler to run 700 ms
        // later.
        controller.handler.postDelayed(DispatchTask(29, ReopenTask(this)), 700)
    }
}
