/*
 * Test helpers that register cameras with Robolectric's CameraManager shadow, start MainActivity
 * through its full lifecycle, and run the main looper until a condition holds. startWithPreview
 * shows the usual order: add cameras, start the app, then supply the view finder's surface and
 * wait for a repeating preview request.
 */
package com.talvanix.flexandroid

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import com.talvanix.flexandroid.fragments.CameraFragment
import com.talvanix.flexandroid.standin.CaptureSessionStandIn
import com.talvanix.flexandroid.utils.AutoFitTextureView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Test helpers: the devices' and the renderer's part, done by hand around the app's own start. */

fun cameraCharacteristics(facing: Int, sensorDegrees: Int, backwardCompatible: Boolean = true): CameraCharacteristics {
    // Only when backwardCompatible is true does the capability list get set; passing false leaves
    // REQUEST_AVAILABLE_CAPABILITIES unset, as CameraTest does for its external camera.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
        if (backwardCompatible) set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.SENSOR_ORIENTATION, sensorDegrees)
    }
    return characteristics
}

fun addCamera(id: String, characteristics: CameraCharacteristics) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    shadowOf(manager).addCamera(id, characteristics)
}

/** Launches MainActivity as Android's launcher would. */
fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * Casts whatever sits in fragment_container, so it throws if that container holds no
 * CameraFragment.
 */
val ActivityController<MainActivity>.fragment
    get() = get().supportFragmentManager.findFragmentById(R.id.fragment_container) as CameraFragment

fun CameraFragment.findView(id: Int): View = requireView().findViewById(id)

/** Runs the main looper until the condition holds; the camera's threads run by themselves. */
fun waitUntil(condition: () -> Boolean) {
    // The ten-second limit turns a hang into a "timed out" failure. Each pass runs the main
    // thread's posted work, then sleeps briefly so other threads can progress before the next
    // check.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * Does the renderer's part: the view finder's surface becomes available, then the preview runs on
 * the camera stand-in.
 */
fun CameraFragment.showPreview(width: Int = 1920, height: Int = 1080) {
    val viewFinder = requireView().findViewById<AutoFitTextureView>(R.id.view_finder)
    val texture = SurfaceTexture(0)
    viewFinder.setSurfaceTexture(texture)
    // The listener is called by hand because nothing else makes the surface available here. The !!
    // fails if the fragment has not set a listener yet.
    viewFinder.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, width, height)
    // Returns only once the session's CaptureSessionStandIn has recorded a repeating request, that
    // is, once the preview has started.
    waitUntil { session?.let { Shadow.extract<CaptureSessionStandIn>(it).repeatingRequest } != null }
}

/** The app started on one back camera with its preview running. */
fun startWithPreview(): ActivityController<MainActivity> {
    addCamera("0", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK, 90))
    return startApp().also { it.fragment.showPreview() }
}
