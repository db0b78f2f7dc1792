/*
 * Checks which camera is chosen, how the preview is set up, the orientation arithmetic, and how
 * the camera is closed and reopened across the activity lifecycle. Robolectric's camera shadows
 * are used together with the two classes named in @Config. Private state is read by reflection:
 * the device shadow's closed flag, and the fragment's cameraThread.
 */
package com.talvanix.flexandroid

import android.hardware.camera2.CameraCharacteristics.LENS_FACING
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.graphics.ImageFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talvanix.flexandroid.standin.CaptureSessionStandIn
import com.talvanix.flexandroid.standin.JpegImageStandIn
import com.talvanix.flexandroid.utils.AutoFitTextureView
import com.talvanix.flexandroid.utils.OrientationLiveData
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CaptureSessionStandIn::class, JpegImageStandIn::class])
class CameraTest {

    private fun isClosed(device: CameraDevice) = ReflectionHelpers.getField<Boolean>(Shadow.extract(device), "closed")

    private fun cameraThread(fragment: Any) = ReflectionHelpers.getField<Thread?>(fragment, "cameraThread")

    @Test
    fun previewRunsOnTheLastBackwardCompatibleCamera() {
        // Only ids 0 and 1 are backward compatible, and the assertion below expects the front lens
        // of id 1, so the last compatible camera in the list must win.
        addCamera("0", cameraCharacteristics(LENS_FACING_BACK, 90))
        addCamera("1", cameraCharacteristics(LENS_FACING_FRONT, 270))
        addCamera("2", cameraCharacteristics(LENS_FACING_EXTERNAL, 0, backwardCompatible = false))
        val app = startApp()
        // Set before showPreview so the preview is set up with the display at a quarter turn, and
        // the view finder's transform checked below must not be identity.
        shadowOf(app.get().windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        val fragment = app.fragment
        fragment.showPreview()

        assertEquals(LENS_FACING_FRONT, fragment.characteristics.get(LENS_FACING))
        val request = Shadow.extract<CaptureSessionStandIn>(fragment.session).repeatingRequest!!
        assertEquals(CaptureRequest.CONTROL_MODE_AUTO, request.get(CaptureRequest.CONTROL_MODE))
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "CameraPreview" })
        // The image reader must match the 1920 by 1080 size that showPreview reports, in JPEG
        // format.
        assertEquals(listOf(1920, 1080, ImageFormat.JPEG),
            fragment.imageReader.run { listOf(width, height, imageFormat) })

        val viewFinder = fragment.requireView().findViewById<AutoFitTextureView>(R.id.view_finder)
        assertFalse(viewFinder.getTransform(null).isIdentity)
        // With 1000 by 1000 offered exactly and a ratio of 1920:1080, AutoFitTextureView keeps the
        // width at 1000 and gives a height of 1000*1080/1920 = 562 after integer division, which
        // also shows the fragment set that ratio.
        val exactly1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        viewFinder.measure(exactly1000, exactly1000)
        assertEquals(1000 to 562, viewFinder.measuredWidth to viewFinder.measuredHeight)

        // The observer the fragment registered hears the orientation of the front camera
        fragment.relativeOrientation.listener.onOrientationChanged(90)
        // At angle 90 the front camera with sensor 270 gives rotation 1 and (270 - 90 + 360) % 360
        // = 180. Idling delivers the posted value to the fragment's observer, which logs it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("CameraFragment").any { it.msg == "Orientation changed: 180" })
    }

    @Test
    fun orientationTurnsWithTheDeviceAndAgainstItForFrontCameras() {
        val context = RuntimeEnvironment.getApplication()
        // Angles 0, 100, 260 and 350 round to rotations 0, 1, 3 and 0. The back camera adds
        // quarter turns to 90; the front camera takes them away from 270.
        val expected = mapOf(
            cameraCharacteristics(LENS_FACING_BACK, 90) to listOf(90, 180, 0, 90),
            cameraCharacteristics(LENS_FACING_FRONT, 270) to listOf(270, 180, 0, 270))
        for ((characteristics, degrees) in expected) {
            val orientation = OrientationLiveData(context, characteristics).apply { observeForever { } }
            val seen = listOf(0, 100, 260, 350).map { angle ->
                orientation.listener.onOrientationChanged(angle)
                orientation.listener.onOrientationChanged(-1)    // flat: ignored
                // Idling runs the postValue from the first call, so value holds its result. The -1
                // call, ORIENTATION_UNKNOWN, returned before posting anything.
                shadowOf(Looper.getMainLooper()).idle()
                orientation.value
            }
            assertEquals(degrees, seen)
        }
    }

    @Test
    fun anErrorOrADisconnectClosesTheCamera() {
        val app = startWithPreview()
        val fragment = app.fragment
        // lastCallback is the state callback from the most recent open, and the test uses it to
        // play the camera service's part.
        val callback = ReflectionHelpers.getStaticField<CameraDevice.StateCallback>(
            ShadowCameraManager::class.java, "lastCallback")
        val device = fragment.session!!.device
        // After an error, the device must be closed and the session and recorder cleared at once,
        // without any looper idling in between.
        callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
        assertTrue(isClosed(device))
        assertNull(fragment.session)
        assertNull(fragment.recorder)

        // Pausing and resuming opens the camera again, so the new device is read from the new
        // session.
        app.pause().resume()
        waitUntil { fragment.session != null }
        val reopened = fragment.session!!.device
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        // Unlike the error above, the close that follows a disconnect is waited for rather than
        // asserted at once.
        shadowOf(manager).triggerDisconnect()
        waitUntil { isClosed(reopened) }
        assertNull(fragment.recorder)

        // A disconnect that comes instead of onOpened ends the open
        val opening = fragment.lifecycleScope.async {
            // Runs in a coroutine on the fragment's lifecycle scope, so the test can answer the
            // open's callback while the open is still pending.
            fragment.openCamera(manager, "0", Handler(Looper.getMainLooper()))
        }
        ReflectionHelpers.getStaticField<CameraDevice.StateCallback>(ShadowCameraManager::class.java, "lastCallback")
            .onDisconnected(ReflectionHelpers.getStaticField(ShadowCameraManager::class.java, "lastDevice"))
        waitUntil { opening.isCompleted }
        // isCancelled holds both when the coroutine was cancelled and when it failed with an
        // exception, so either ending passes; returning a device does not.
        assertTrue(opening.isCancelled)
    }

    @Test
    fun pauseClosesTheCameraAndResumeOpensItAgain() {
        val app = startWithPreview()
        val fragment = app.fragment
        val device = fragment.session!!.device
        // Kept from before the pause so the old thread can be checked after it. The field is read
        // again after resume.
        val thread = cameraThread(fragment)!!

        app.pause()
        assertTrue(isClosed(device))
        assertNull(fragment.session)
        // The camera thread must already be finished when pause returns, not at some later point.
        assertFalse(thread.isAlive)

        app.resume()
        waitUntil { fragment.session != null }
        // A finished Thread can't be restarted, so a live one here is a new thread started on
        // resume.
        assertTrue(cameraThread(fragment)!!.isAlive)
        assertFalse(isClosed(fragment.session!!.device))
        assertNotNull(fragment.recorder)
    }
}
