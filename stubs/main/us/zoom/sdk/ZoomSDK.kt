/*
 * Stand-in for the Zoom Meeting SDK, which no registry here serves and whose sign-in to Zoom's
 * servers can't be had. It holds only the members that MainActivity calls: initialize checks no
 * key and always refuses, so the SDK never becomes initialized.
 */
package us.zoom.sdk

import android.content.Context
import android.os.Handler

enum class ZoomSDKRawDataMemoryMode { ZoomSDKRawDataMemoryModeStack }

class ZoomSDKInitParams {
    var appKey: String? = null
    var appSecret: String? = null
    var enableLog = false
    var logSize = 0
    var domain: String? = null
    var videoRawDataMemoryMode: ZoomSDKRawDataMemoryMode? = null
}

interface ZoomSDKInitializeListener {
    fun onZoomSDKInitializeResult(errorCode: Int, internalErrorCode: Int)
    fun onZoomAuthIdentityExpired()
}

class ZoomSDK private constructor() {

    /**
     * Fixed at false here, whereas the real SDK reports true after a successful initialize.
     */
    val isInitialized = false

    /** Answers later on the main thread, as a network round trip would: always a refusal. */
    fun initialize(context: Context, listener: ZoomSDKInitializeListener, params: ZoomSDKInitParams) {
        Handler(context.mainLooper).post {
            listener.onZoomSDKInitializeResult(ERROR_SIGN_IN_REFUSED, ERROR_SIGN_IN_REFUSED)
        }
    }

    companion object {
        private const val ERROR_SIGN_IN_REFUSED = 1
        private val instance = ZoomSDK()

        fun getInstance() = instance
    }
}
