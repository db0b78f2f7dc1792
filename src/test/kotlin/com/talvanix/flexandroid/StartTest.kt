/*
 * Checks what the user sees right after launch, and the Zoom meeting button, with no camera added.
 * The toolbar shows at once, but the full-screen flags are set only after a delay. MainActivity
 * logs the SDK's answer to its initialize call at debug level.
 */
package com.talvanix.flexandroid

import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.talvanix.flexandroid.fragments.ZoomMeetingDashboardFragment
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsCameraScreenThenFullscreenAndAsksZoom() {
        val app = startApp()
        assertTrue(app.fragment.findView(R.id.toolbar_snapshot).isShown)
        val container = app.get().findViewById<View>(R.id.fragment_container)
        // Right after setup the flags are not set yet. Advancing the main looper's clock by 500 ms
        // runs the delayed work that sets them.
        assertNotEquals(MainActivity.FLAGS_FULLSCREEN, container.systemUiVisibility)

        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity.FLAGS_FULLSCREEN, container.systemUiVisibility)
        // Only the debug log line is checked, so the test passes whatever result code the SDK
        // gives.
        assertTrue(ShadowLog.getLogsForTag("MainActivity")
            .any { it.type == Log.DEBUG && it.msg == "onZoomSDKInitializeResult" })
    }

    @Test
    fun meetingButtonShowsDialogTellingTheSdkIsNotInitialized() {
        val app = startApp()
        app.fragment.findView(R.id.toolbar_zoommeeting).performClick()
        // The dialog is shown through a fragment transaction that runs on the main looper, so the
        // looper must idle before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = app.get().supportFragmentManager.findFragmentByTag("Dialog") as ZoomMeetingDashboardFragment
        assertTrue(dialog.requireDialog().isShowing)
        // The text reflects ZoomSDK's isInitialized at the moment the dialog's view was inflated.
        assertEquals("Zoom SDK not initialized",
            dialog.requireView().findViewById<TextView>(R.id.zoom_sdk_state).text.toString())
    }
}
