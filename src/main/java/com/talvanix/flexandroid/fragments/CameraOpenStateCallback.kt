package com.talvanix.flexandroid.fragments

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * Bridges camera callbacks to a suspended open: onOpened resumes it with the device, onError
 * resumes it with an exception, onDisconnected cancels it.
 */
internal class CameraOpenStateCallback(
    private val cont: CancellableContinuation<CameraDevice>,
    private val fragment: CameraFragment,
    private val manager: CameraManager,
    private val cameraId: String,
    private val handler: Handler?) : CameraDevice.StateCallback() {

    override fun onOpened(device: CameraDevice) = cont.resume(device)

    /**
     * Closes the camera. A disconnect can come instead of onOpened: the open is then cancelled,
     * and the next resume opens the camera again; after onOpened, cancel does nothing.
     */
    override fun onDisconnected(device: CameraDevice) {
        Log.w(CameraFragment.TAG, "Camera $cameraId has been disconnected")
        fragment.closeCamera()
        cont.cancel()
    }

    override fun onError(device: CameraDevice, error: Int) {
        val msg = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
        Log.e(CameraFragment.TAG, exc.message, exc)
        fragment.closeCamera()
        // An error can arrive after the continuation was already resumed or cancelled, and
        // resuming it twice throws.
        if (cont.isActive) cont.resumeWithException(exc)
    }
}
