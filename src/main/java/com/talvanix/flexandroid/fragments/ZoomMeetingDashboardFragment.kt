/*
 * Shows a dialog whose only content is a line of text saying whether the Zoom SDK singleton
 * reports itself initialized. The state is read once, when the view is inflated, so a later change
 * shows only when the dialog is made again. newInstance builds the fragment with two strings
 * placed in its arguments bundle.
 */
package com.talvanix.flexandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.talvanix.flexandroid.R
import us.zoom.sdk.ZoomSDK

/**
 * A dialog that tells whether the Zoom SDK is initialized.
 */
class ZoomMeetingDashboardFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_zoom_meeting_dashboard, container, false)
        // setText with a resource id looks the message up in the app's strings, so the wording
        // lives in resources and not here.
        view.findViewById<TextView>(R.id.zoom_sdk_state).setText(
            if (ZoomSDK.getInstance().isInitialized) R.string.zoom_sdk_initialized
            else R.string.zoom_sdk_not_initialized)
        return view
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Each string is stored under its own key, so reading one back needs ARG_PARAM1 or
         * ARG_PARAM2.
         */
        fun newInstance(param1: String, param2: String) = ZoomMeetingDashboardFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
            }
        }
    }
}
