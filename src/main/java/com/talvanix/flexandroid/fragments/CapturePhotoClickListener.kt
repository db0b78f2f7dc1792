/*
 * Handles a tap on the capture button. It disables the tapped view, then, on an IO coroutine,
 * takes a photo and saves it through the fragment. For JPEG output it writes the capture's
 * orientation into the EXIF data, then registers the file with the media scanner. A separate
 * main-thread coroutine shows the thumbnail and a toast. Finally it posts a runnable that
 * re-enables the view.
 */
package com.talvanix.flexandroid.fragments

import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope

import com.talvanix.flexandroid.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CapturePhotoClickListener(private val fragment: CameraFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // Disabling first keeps repeated taps from starting a second capture while this one is
        // still running.
        view.isEnabled = false
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            // `use` closes the result when the block ends, including when a step inside throws.
            fragment.takePhoto().use { result ->
                // Save the result to disk
                val output = fragment.saveImageResult(result)

                Log.d(CameraFragment.TAG, "Image saved: ${output.absolutePath}")

                // If the result is a JPEG file, update EXIF metadata with orientation info
                if (output.extension == "jpg") {
                    val exif = ExifInterface(output.absolutePath)
                    // setAttribute takes text, so the integer orientation is stored as its decimal
                    // string.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, result.orientation.toString())
                    exif.saveAttributes()
                    Log.d(CameraFragment.TAG, "EXIF metadata saved: ${output.absolutePath}")
                }

                // Make the new file known to the media store
                MediaScannerConnection.scanFile(view.context, arrayOf(output.absolutePath), null, null)

                // Views may only be changed on the main thread. This launch is not awaited, so the
                // button can be re-enabled before the thumbnail appears.
                fragment.lifecycleScope.launch(Dispatchers.Main) {
                    val bitmap = BitmapFactory.decodeFile(output.absolutePath)
                    val imageView = fragment.requireView().findViewById<ImageView>(R.id.toolbar_thumbnail)
                    imageView.tag = output
                    imageView.setImageBitmap(bitmap)
                    imageView.visibility = View.VISIBLE
                    fragment.requireView().findViewById<LinearLayout>(R.id.toolbar_folder).visibility = View.GONE
                    fragment.showToast("New image was saved in Pictures")
                }
            }
            // Posting moves the re-enable onto the view's UI thread, since this coroutine runs on
            // IO.
            view.post(ViewEnablingRunnable(view))
        }
    }
}
