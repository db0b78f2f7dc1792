/*
 * Stand-in for the camera device's part that Robolectric's capture session leaves out: a capture
 * delivers a frame to each surface the request targets and then reports the capture as completed
 * on the handler given, and an ImageReader's image holds real JPEG bytes of the reader's size.
 * The session also keeps the request it repeats. Tests enable both with @Config(shadows = ...).
 */
package com.talvanix.flexandroid.standin

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.os.Handler
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTotalCaptureResult

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CaptureSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    /** The request the session repeats; null while it repeats none. */
    var repeatingRequest: CaptureRequest? = null

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?
    ): Int {
        repeatingRequest = request
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    protected fun stopRepeating() {
        // This only forgets the request and passes nothing on, while a real session asks the
        // camera to stop sending repeating frames.
        repeatingRequest = null
    }

    @Implementation
    override fun capture(
        request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?
    ): Int {
        for (surface in request.targets) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
        handler?.post {
            // Only onCaptureCompleted is called; a real session calls onCaptureStarted first.
            callback?.onCaptureCompleted(
                session, request, ShadowTotalCaptureResult.newTotalCaptureResult())
        }
        // Always 1 here, whereas the real capture returns a new sequence ID for each call.
        return 1
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class JpegImageStandIn : ShadowImageReader.ShadowSurfaceImage() {

    /** One plane holding a whole JPEG file, as a camera's JPEG image has. */
    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val jpeg = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        })
    }
}
