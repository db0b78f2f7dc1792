/*
 * Drives the camera screen's toolbar and touch handling, then checks their effect on the view
 * finder and on the activities started. Most tests start with no camera, so they check only view
 * changes. Freeze needs a running preview, and it reads the repeatingRequest of
 * CaptureSessionStandIn to see whether the session repeats. Touches are built as raw MotionEvents
 * and dispatched to the fragment's root view, so they take the same path as a real finger.
 */
package com.talvanix.flexandroid

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import com.talvanix.flexandroid.fragments.CameraFragment
import com.talvanix.flexandroid.standin.CaptureSessionStandIn
import com.talvanix.flexandroid.standin.JpegImageStandIn
import java.io.File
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CaptureSessionStandIn::class, JpegImageStandIn::class])
class ToolbarTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val CameraFragment.viewFinder: View get() = findView(R.id.view_finder)

    /** A touch on the fragment's screen with one pointer a point. */
    private fun CameraFragment.touch(action: Int, vararg points: Pair<Float, Float>,
                                     tool: Int = MotionEvent.TOOL_TYPE_FINGER) {
        // Pointer ids are the indices 0, 1 and so on, so the second point is pointer 1, the index
        // the pinch's ACTION_POINTER_DOWN names.
        val properties = points.indices.map { i ->
            MotionEvent.PointerProperties().apply { id = i; toolType = tool }
        }.toTypedArray()
        val coords = points.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y } }
            .toTypedArray()
        val now = SystemClock.uptimeMillis()
        requireView().dispatchTouchEvent(
            MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun freezeStopsThePreviewAndTheNextTapResumesIt() {
        val fragment = startWithPreview().fragment
        val session = Shadow.extract<CaptureSessionStandIn>(fragment.session)
        val freeze = fragment.findView(R.id.toolbar_camera_freeze)

        // The first click stops the repeating request at once and disables the button.
        // performClick runs the listener even on a disabled view, so the second click, made after
        // idling, reaches the same handler and restarts the request.
        freeze.performClick()
        assertNull(session.repeatingRequest)
        assertFalse(freeze.isEnabled)
        idle()
        freeze.performClick()
        assertNotNull(session.repeatingRequest)
    }

    @Test
    fun thumbnailOpensTheLastCaptureThroughTheFileProvider() {
        val app = startApp()
        val thumbnail = app.fragment.findView(R.id.toolbar_thumbnail)
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // As on a phone, the public folders lie in external storage; FileProvider caches its roots
        ShadowEnvironment.setExternalStorageDirectory(movies.parentFile!!.toPath())
        // sCache holds FileProvider's path mappings per authority. Clearing it makes the provider
        // read its roots again against the storage folder just set.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The tag is set by hand, as a finished capture would set it, and no file is written.
        thumbnail.tag = File(movies, "VID_1.mp4")
        thumbnail.performClick()

        val intent = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("video/mp4", intent.type)
        // The expected URI is the provider's authority, then the root name movies, then the file
        // name.
        assertEquals("content://com.talvanix.flexandroid.provider/movies/VID_1.mp4", intent.data.toString())
        // A bitwise test, so the read grant must be among the flags whatever else is set.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun folderStartsTheGalleryWhenInstalledAndNotOnChromeOs() {
        val app = startApp()
        val folder = app.fragment.findView(R.id.toolbar_folder)
        folder.performClick()
        // With no gallery installed, the click starts nothing.
        assertNull(shadowOf(app.get()).nextStartedActivity)

        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val gallery = ComponentName("org.codeaurora.gallery", "org.codeaurora.gallery.Gallery")
        packageManager.addActivityIfNotPresent(gallery)
        // Registered with a MAIN filter and the LAUNCHER category, so the gallery can be found as
        // a launchable activity.
        packageManager.addIntentFilterForActivity(gallery,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        folder.performClick()
        val intent = shadowOf(app.get()).nextStartedActivity
        assertEquals(gallery, intent.component)
        // Comparing the whole flags value means FLAG_ACTIVITY_NO_ANIMATION must be the only flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.flags)

        // With this system feature present, the click again starts nothing, even though the
        // gallery is installed.
        packageManager.setSystemFeature("org.chromium.arc.device_management", true)
        folder.performClick()
        assertNull(shadowOf(app.get()).nextStartedActivity)
    }

    @Test
    fun viewShowsTheSubToolbarBesideItAndATouchHidesIt() {
        val fragment = startApp().fragment
        val view = fragment.findView(R.id.toolbar_view)
        view.performClick()

        val subToolbar = fragment.findView(R.id.sub_toolbar)
        assertEquals(View.VISIBLE, subToolbar.visibility)
        for (id in listOf(R.id.toolbar_zoom_in, R.id.toolbar_zoom_out, R.id.toolbar_rotate, R.id.toolbar_camera_mirror)) {
            assertEquals(View.VISIBLE, fragment.findView(id).visibility)
        }
        val position = IntArray(2).also { view.getLocationInWindow(it) }
        val buttonWidth = fragment.resources.getDimension(R.dimen.toolbar_button_width)
        // The expected x is the view button's window x minus two button widths plus 16. For a
        // button at 900 with width 100, that is 900 - 200 + 16 = 716.
        assertEquals(position[0] - buttonWidth * 2 + 16, subToolbar.x, 0.01f)

        // A touch down anywhere on the screen, here at (10, 10), hides the sub-toolbar.
        fragment.touch(MotionEvent.ACTION_DOWN, 10f to 10f)
        assertEquals(View.GONE, subToolbar.visibility)
    }

    @Test
    fun zoomScalesTheViewFinderAboutItsCentre() {
        val fragment = startApp().fragment
        val viewFinder = fragment.viewFinder
        val width = viewFinder.width
        val x = viewFinder.x
        assertTrue(width > 0)

        fragment.findView(R.id.toolbar_zoom_in).performClick()
        // Zoom in widens the layout width by 10% and moves x left by half the growth, which is 5%
        // of the old width, so the centre stays put. A width of 1000 at x 0 becomes 1100 at x -50.
        assertEquals((width * 1.1f).toInt(), viewFinder.layoutParams.width)
        assertEquals(x - width * 0.05f, viewFinder.x, 0.01f)
        // After idling the new layout has been applied, so zoom out is checked as 90% of the width
        // measured then.
        idle()
        fragment.findView(R.id.toolbar_zoom_out).performClick()
        assertEquals((viewFinder.width * 0.9f).toInt(), viewFinder.layoutParams.width)
    }

    @Test
    fun rotateTurnsByQuarterTurnsAndMirrorFlips() {
        val fragment = startApp().fragment
        repeat(2) { fragment.findView(R.id.toolbar_rotate).performClick() }
        fragment.findView(R.id.toolbar_camera_mirror).performClick()
        // Two quarter turns give rotation 180. Mirror sets scaleX to -1, and a second mirror sets
        // it back to 1.
        assertEquals(180f, fragment.viewFinder.rotation)
        assertEquals(-1f, fragment.viewFinder.scaleX)
        fragment.findView(R.id.toolbar_camera_mirror).performClick()
        assertEquals(1f, fragment.viewFinder.scaleX)
    }

    @Test
    fun dragPansTheViewFinderAndPinchScalesIt() {
        val fragment = startApp().fragment
        val viewFinder = fragment.viewFinder
        val (x, y) = viewFinder.x to viewFinder.y
        fragment.touch(MotionEvent.ACTION_DOWN, 100f to 100f)
        fragment.touch(MotionEvent.ACTION_MOVE, 130f to 120f)
        fragment.touch(MotionEvent.ACTION_UP, 130f to 120f)
        // A finger drag of (30, 20) moves the view finder by the same amount.
        assertEquals(x + 30 to y + 20, viewFinder.x to viewFinder.y)

        // A mouse moved with no button pressed pans the other way
        val mouse = MotionEvent.TOOL_TYPE_MOUSE
        fragment.touch(MotionEvent.ACTION_DOWN, 100f to 100f, tool = mouse)
        fragment.touch(MotionEvent.ACTION_MOVE, 130f to 120f, tool = mouse)
        // The mouse move of the same (30, 20) takes the view finder back to where the drag left
        // it, its starting place.
        assertEquals(x to y, viewFinder.x to viewFinder.y)

        val width = viewFinder.width
        fragment.touch(MotionEvent.ACTION_DOWN, 100f to 200f)
        // The second pointer's index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT,
        // the way Android encodes ACTION_POINTER_DOWN.
        fragment.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            100f to 200f, 300f to 200f)
        fragment.touch(MotionEvent.ACTION_MOVE, 50f to 200f, 350f to 200f)
        fragment.touch(MotionEvent.ACTION_MOVE, 0f to 200f, 400f to 200f)
        // The pointers start 200 apart and end 400 apart, so the width scales by 400/300; a width
        // of 1000 would become 1333.
        assertEquals((width * 400f / 300f).toInt(), viewFinder.layoutParams.width)
    }

    @Test
    fun settingsToastsTheVersion() {
        startApp().fragment.findView(R.id.toolbar_settings).performClick()
        // The expected text is exactly what the app shows, so changing the app's version string
        // means changing this text too.
        assertEquals("v1.0.1(06/23/2020)", ShadowToast.getTextOfLatestToast())
    }
}
