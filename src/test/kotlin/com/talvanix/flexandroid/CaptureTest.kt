/*
 * Takes a photo and records a video through the toolbar buttons on a running preview. It then
 * checks where each file lands, what Robolectric's media scanner and toast shadows recorded, and
 * how the toolbar changed. Both tests depend on the shadows in @Config. Capture draws a frame into
 * each target surface, and the image holds JPEG bytes that the app writes and ExifInterface reads
 * back.
 */
package com.talvanix.flexandroid

import android.content.pm.ActivityInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.talvanix.flexandroid.standin.CaptureSessionStandIn
import com.talvanix.flexandroid.standin.JpegImageStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CaptureSessionStandIn::class, JpegImageStandIn::class])
class CaptureTest {

    /**
     * The public media folder of the given type; saved files must sit directly inside it.
     */
    private fun folder(type: String) = Environment.getExternalStoragePublicDirectory(type)

    @Test
    fun photoIsSavedWithItsOrientationAndShown() {
        val app = startWithPreview()
        val fragment = app.fragment
        // At angle 100 the back camera with sensor 90 gives (90 + 90) % 360 = 180, the value
        // expected below in the photo's EXIF orientation tag.
        fragment.relativeOrientation.listener.onOrientationChanged(100)
        shadowOf(Looper.getMainLooper()).idle()

        val snapshot = fragment.findView(R.id.toolbar_snapshot)
        // The button is disabled during the click and enabled again once the photo has been
        // handled. Waiting for it to be enabled is therefore how the test knows the capture has
        // finished.
        snapshot.performClick()
        assertFalse(snapshot.isEnabled)
        waitUntil { snapshot.isEnabled }

        val thumbnail = fragment.findView(R.id.toolbar_thumbnail)
        // The thumbnail's tag holds the File last saved, so this cast fails if no capture has set
        // it.
        val photo = thumbnail.tag as File
        assertEquals(folder(Environment.DIRECTORY_PICTURES), photo.parentFile)
        // Passing the name as the message shows the actual file name if the pattern fails.
        assertTrue(photo.name, photo.name.matches(Regex("IMG_[0-9_]+\\.jpg")))
        assertEquals("180", ExifInterface(photo.path).getAttribute(ExifInterface.TAG_ORIENTATION))
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.absolutePath))
        assertEquals(View.VISIBLE, thumbnail.visibility)
        assertNotNull((thumbnail as ImageView).drawable)
        assertEquals(View.GONE, fragment.findView(R.id.toolbar_folder).visibility)
        assertEquals("New image was saved in Pictures", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordingGoesToMoviesAndStopSavesIt() {
        val app = startWithPreview()
        val fragment = app.fragment
        val record = fragment.findView(R.id.toolbar_record)
        val stop = fragment.findView(R.id.toolbar_stop_recording)

        // Record is disabled at the click and enabled again once the recorder is running. Both
        // must hold before the file and the encoder settings are read.
        record.performClick()
        assertFalse(record.isEnabled)
        val recorder = shadowOf(fragment.recorder)
        waitUntil { recorder.state == ShadowMediaRecorder.STATE_RECORDING && record.isEnabled }
        val video = File(recorder.outputPath)
        assertEquals(folder(Environment.DIRECTORY_MOVIES), video.parentFile)
        assertTrue(video.name, video.name.matches(Regex("VID_[0-9_]+\\.mp4")))
        assertEquals(listOf(1920, 1080, 30, 10_000_000),
            recorder.run { listOf(videoWidth, videoHeight, videoFrameRate, videoEncodingBitRate) })
        assertTrue(fragment.isRecording)
        assertEquals(View.VISIBLE to View.GONE, stop.visibility to record.visibility)
        // The activity's orientation stays locked for the whole recording; the last assertion
        // checks it returns to unspecified after stop.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, app.get().requestedOrientation)

        val recordingSession = fragment.session
        stop.performClick()
        // Stop must replace the recording session with a new one. The !== check keeps the wait
        // from ending early on the old session.
        waitUntil { fragment.session.let { it != null && it !== recordingSession } && !fragment.isRecording }
        // STATE_INITIAL is where MediaRecorder's stop leaves a recorder, so the same recorder can
        // be set up again.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.state)
        val thumbnail = fragment.findView(R.id.toolbar_thumbnail)
        assertEquals(video, thumbnail.tag)
        assertEquals(View.VISIBLE, thumbnail.visibility)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.absolutePath))
        assertEquals(View.GONE to View.VISIBLE, stop.visibility to record.visibility)
        assertEquals("New video was saved in Movies", ShadowToast.getTextOfLatestToast())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.get().requestedOrientation)
    }
}
