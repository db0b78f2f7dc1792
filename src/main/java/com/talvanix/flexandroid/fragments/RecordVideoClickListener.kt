/*
 * Handles a tap on the record button. It disables the tapped view, starts video recording on an IO
 * coroutine, then posts a runnable that re-enables the view on its UI thread.
 */
package com.talvanix.flexandroid.fragments

import android.view.View

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RecordVideoClickListener(private val fragment: CameraFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        view.isEnabled = false
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            fragment.startRecordingVideo()
            view.post(ViewEnablingRunnable(view))
        }
    }
}
