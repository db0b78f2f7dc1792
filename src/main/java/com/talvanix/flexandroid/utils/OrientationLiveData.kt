/*
 * Turns raw device angles into a rotation for camera output, using the sensor angle and lens
 * facing read once at construction. The listener runs only between onActive and onInactive. It
 * publishes through postValue, so it may be called from any thread.
 */
package com.talvanix.flexandroid.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.view.OrientationEventListener
import androidx.lifecycle.LiveData

/**
 * While observed, follows the device's orientation and publishes, in degrees, how far the
 * camera's output must turn to stand upright on the device. A new value is published only when
 * it changes.
 */
class OrientationLiveData(
    context: Context,
    characteristics: CameraCharacteristics
) : LiveData<Int>() {

    /**
     * The !! throws at construction if the characteristics carry no sensor orientation.
     */
    private val sensorDegrees = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

    // A front camera mirrors its image, so it turns against the device
    private val sign = if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
        CameraCharacteristics.LENS_FACING_FRONT) -1 else 1

    internal val listener = object : OrientationEventListener(context.applicationContext) {
        override fun onOrientationChanged(orientation: Int) {
            // Unknown while the device lies flat
            if (orientation == ORIENTATION_UNKNOWN) return
            // The nearest surface rotation (Surface.ROTATION_0 to ROTATION_270) of the angle
            val rotation = (orientation + 45) / 90 % 4
            // Back camera with sensor 90 at angle 100: rotation is 145/90 % 4 = 1, so (90 + 90 +
            // 360) % 360 = 180. Front camera with sensor 270: (270 - 90 + 360) % 360 = 180. The
            // added 360 keeps the sum non-negative when sign is -1.
            val relative = (sensorDegrees + sign * rotation * 90 + 360) % 360
            if (relative != value) postValue(relative)
        }
    }

    override fun onActive() {
        super.onActive()
        listener.enable()
    }

    override fun onInactive() {
        super.onInactive()
        listener.disable()
    }
}
