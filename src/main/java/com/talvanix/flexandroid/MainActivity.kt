package com.talvanix.flexandroid

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import us.zoom.sdk.ZoomSDK
import us.zoom.sdk.ZoomSDKInitParams
import us.zoom.sdk.ZoomSDKInitializeListener
import us.zoom.sdk.ZoomSDKRawDataMemoryMode

/**
 * Hosts the fragment container, starts the Zoom SDK once and keeps the window in immersive
 * fullscreen.
 */
class MainActivity : AppCompatActivity(), ZoomSDKInitializeListener {

    /** A reference to the Zoom Mobile SDK object. */
    private val mZoomSDK: ZoomSDK = ZoomSDK.getInstance()
    private lateinit var container: FrameLayout

    companion object {
        private val TAG = MainActivity::class.java.simpleName
        /** Milliseconds used for UI animations */
        const val ANIMATION_FAST_MILLIS = 50L
        const val ANIMATION_SLOW_MILLIS = 100L

        private const val IMMERSIVE_FLAG_TIMEOUT = 500L
        const val FLAGS_FULLSCREEN =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // onResume reads container, so it must be assigned here; the lifecycle always runs
        // onCreate first, which keeps the lateinit access from throwing.
        container = findViewById(R.id.fragment_container)

        initSDK()
    }

    /**
     * Before we can resume, set fullscreen again.
     */
    override fun onResume() {
        super.onResume()

        // Before setting full screen flags, we must wait a bit to let UI settle; otherwise, we may
        // be trying to set full screen flags too early, and they will be ignored.
        container.postDelayed({
            container.systemUiVisibility = FLAGS_FULLSCREEN
        }, IMMERSIVE_FLAG_TIMEOUT)
    }


    fun initSDK() {
        // Skipping initialization when it is already done keeps an activity recreated on rotation
        // from initializing the process-wide ZoomSDK instance a second time.
        if (!mZoomSDK.isInitialized) {
            val params = ZoomSDKInitParams()
            params.appKey = "YOUR_APP_KEY"
            params.appSecret = "YOUR_APP_SECRET"
            params.enableLog = true
            params.logSize = 50
            params.domain = "zoom.us"
            params.videoRawDataMemoryMode = ZoomSDKRawDataMemoryMode.ZoomSDKRawDataMemoryModeStack
            // The first argument is the context and the second the listener, so the outcome
            // arrives in onZoomSDKInitializeResult rather than as a return value.
            mZoomSDK.initialize(this, this, params)
        }
    }

    override fun onZoomSDKInitializeResult(errorCode: Int, internalErrorCode: Int) {
        Log.d(TAG, "onZoomSDKInitializeResult")
    }

    override fun onZoomAuthIdentityExpired() {
        Log.d(TAG, "onZoomAuthIdentityExpired")
    }

}
