package com.talvanix.flexandroid.fragments

import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import com.talvanix.flexandroid.R

internal class RecordingSessionCallback(private val fragment: CameraFragment) :
    CameraCaptureSession.StateCallback() {

    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        // Stored first so the fragment holds the new session before updatePreview runs.
        fragment.session = cameraCaptureSession
        fragment.updatePreview()
        // Skipped entirely when the fragment has no activity, so the recorder is not started then.
        fragment.activity?.runOnUiThread {
            fragment.recorder?.start()
            fragment.isRecording = true

            val toolbarStop = fragment.requireView().findViewById<LinearLayout>(R.id.toolbar_stop_recording)
            toolbarStop.visibility = View.VISIBLE
            val toolbarRecord = fragment.requireView().findViewById<LinearLayout>(R.id.toolbar_record)
            toolbarRecord.visibility = View.GONE
        }
    }

    /**
     * Logs and resets the prepared recorder, so that the next tap can set it up again; recording
     * does not start and the toolbar is left as it was.
     */
    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
        Log.e(CameraFragment.TAG, "onConfigureFailed")
        fragment.recorder?.reset()
    }
}
