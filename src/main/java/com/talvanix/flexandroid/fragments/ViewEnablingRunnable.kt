/*
 * Re-enables the given view when run, typically after being posted.
 */
package com.talvanix.flexandroid.fragments

import android.view.View

internal class ViewEnablingRunnable(private val view: View) : Runnable {

    override fun run() {
        view.isEnabled = true
    }
}
