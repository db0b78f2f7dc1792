/*
 * Logs each orientation value it receives, including null, under the camera fragment's tag.
 */
package com.talvanix.flexandroid.fragments

import android.util.Log

import androidx.lifecycle.Observer

internal object OrientationObserver : Observer<Int> {
    override fun onChanged(orientation: Int?) {
        Log.d(CameraFragment.TAG, "Orientation changed: $orientation")
    }
}
