/*
 * Runs a camera screen: a Camera2 preview in a texture view the user can pan and zoom, still
 * capture through an ImageReader, and video recording through a MediaRecorder. onResume starts a
 * background handler thread. Once the texture surface exists, initializeCamera opens the last
 * backward-compatible camera, and startPreview builds a session over both the preview surface and
 * the reader surface. Recording replaces that session with one that also feeds the recorder, and
 * stopping calls startPreview again. The camera device, session, recorder and reader are shared
 * fields that closeCamera tears down on pause and stop; camera callbacks run on cameraHandler
 * while reader images arrive on a separate thread.
 */
package com.talvanix.flexandroid.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.talvanix.flexandroid.R
import com.talvanix.flexandroid.utils.AutoFitTextureView
import com.talvanix.flexandroid.utils.OrientationLiveData
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * In this [Fragment] we use a [TextureView] for camera preview, pre-configured [ImageReader]
 * to capture still shots and [MediaRecorder] to record video. It handles all of the camera events
 * from opening to closing as well as the setup of the [MediaRecorder].
 */
class CameraFragment : Fragment() {
    /**
     * Constants and helpers shared by every instance; none of the helpers reads fragment state.
     */
    companion object {
        /**
         * Target video bitrate in bits per second handed to the recorder, that is 10 Mbps.
         */
        private const val RECORDER_VIDEO_BITRATE: Int = 10_000_000
        /**
         * Longest wait, in milliseconds, for the still image that belongs to a completed capture.
         */
        private const val IMAGE_CAPTURE_TIMEOUT_MILLIS: Long = 5000
        /**
         * Number of images the reader can hold at once; the photo queue uses the same capacity so
         * the two stay in step.
         */
        private const val IMAGE_BUFFER_SIZE: Int = 3
        val TAG: String = CameraFragment::class.java.simpleName
        /**
         * Works in two passes. The first keeps ids whose capabilities include BACKWARD_COMPATIBLE.
         * The second builds one JPEG entry per kept id, titled by its facing, for example "Back
         * JPEG (0)". Order follows cameraIdList, which matters because initializeCamera takes the
         * last entry.
         */
        private fun enumerateCameras(cameraManager: CameraManager): List<FormatItem> {
            val availableCameras: MutableList<FormatItem> = mutableListOf()
            val cameraIds = cameraManager.cameraIdList
            val backwardCompatibleCameras = mutableListOf<String>()
            for (id in cameraIds) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val capabilities =
                    characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                val backward = capabilities?.contains(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                // backward is null when the capability array is missing, so comparing with true
                // leaves such cameras out.
                if (backward == true) {
                    backwardCompatibleCameras.add(id)
                }
            }
            for (camId in backwardCompatibleCameras) {
                val characteristics = cameraManager.getCameraCharacteristics(camId)
                // LENS_FACING is asserted non-null, so a camera without that key throws here.
                val facing = lensFacingString(
                    characteristics.get(CameraCharacteristics.LENS_FACING)!!)
                availableCameras.add(
                    FormatItem("$facing JPEG ($camId)", camId, ImageFormat.JPEG))
            }
            Log.d(TAG, availableCameras.toString())
            return availableCameras
        }

        /** Creates a [File] named with the current date and time */
        private fun createVideoFile(context: Context, extension: String): File {
            // The millisecond field keeps names distinct for files created within the same second,
            // and Locale.US keeps the digits ASCII whatever the device locale is.
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
            // Writes into the shared public Movies directory rather than app storage, so the media
            // scanner and gallery apps can find the clip.
            return File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "VID_${sdf.format(Date())}.$extension")
        }

        /** Creates a [File] named with the current date and time */
        private fun createImageFile(context: Context, extension: String): File {
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
            // Same naming scheme as videos, but under Pictures with an IMG_ prefix; the extension
            // argument chooses jpg or dng.
            return File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "IMG_${sdf.format(Date())}.$extension")
        }

        /** Helper function used to convert a lens facing constant into a human-readable string */
        private fun lensFacingString(value: Int) = when (value) {
            CameraCharacteristics.LENS_FACING_BACK -> "Back"
            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
            else -> "Unknown"
        }

        /** Helper data class used to hold capture metadata with their associated image */
        data class CombinedCaptureResult(
            val image: Image,
            val metadata: CaptureResult,
            val orientation: Int,
            val format: Int
        ) : Closeable {
            override fun close() = image.close()
        }

        /** Helper data class used to represent an image resolution and format */
        private data class FormatItem(val title: String, val cameraId: String, val format: Int)
    }

    /**
     * Resolved only on first use, when the activity's fragment_container already exists.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(requireActivity(), R.id.fragment_container)
    }

    /**
     * Set by openCamera for the open camera; saveImageResult reads it to build DNG files.
     */
    internal lateinit var characteristics: CameraCharacteristics
    /**
     * Recreated on every startPreview; takePhoto reads from whichever instance is current.
     */
    internal lateinit var imageReader: ImageReader
    /**
     * Replaced on every openCamera; its value feeds the photo orientation and the recorder's
     * orientation hint.
     */
    internal lateinit var relativeOrientation: OrientationLiveData
    /**
     * Cleared on the main thread when recording stops.
     */
    internal var isRecording = false
    /**
     * A new recorder is created in openCamera and released in closeCamera, so it exists only while
     * a camera is open.
     */
    internal var recorder: MediaRecorder? = null
    /**
     * Null from closePreviewSession until the next onConfigured, and also after a configuration
     * failure.
     */
    internal var session: CameraCaptureSession? = null
    private lateinit var viewFinder: AutoFitTextureView
    /**
     * Copied from the chosen camera entry; sets the format of the ImageReader.
     */
    private var pixelFormat = 0
    private var cameraId = "0"
    /**
     * The thread and its handler exist only between onResume and onPause.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    private var camera: CameraDevice? = null // Camera class that provides access to camera properties
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private var outputVideoFile: File? = null
    private var rotation: Float = 0f
    private var mirror: Boolean = false
    /**
     * One fixed size serves the preview buffer, the ImageReader, the recorder and the preview
     * transform.
     */
    private var cameraWidth = 1920
    private var cameraHeight = 1080
    /**
     * setUpMediaRecorder sets a frame rate only when this value is positive.
     */
    private var cameraFPS = 30
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    private val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90
    private val SENSOR_ORIENTATION_INVERSE_DEGREES = 270
    /**
     * Maps a display rotation to degrees for a sensor mounted at
     * SENSOR_ORIENTATION_DEFAULT_DEGREES; for example, ROTATION_90 maps to 0.
     */
    private val DEFAULT_ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }
    /**
     * Same table for a sensor mounted at 270 degrees; each entry differs from the default table by
     * 180.
     */
    private val INVERSE_ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 270)
        append(Surface.ROTATION_90, 180)
        append(Surface.ROTATION_180, 90)
        append(Surface.ROTATION_270, 0)
    }
    /**
     * Last pointer position while panning, rewritten after each move so every delta covers one
     * event only.
     */
    private var mLastTouchX = 0f
    private var mLastTouchY = 0f
    /**
     * Pointer followed while panning; set to INVALID_POINTER_ID after up or cancel.
     */
    private var mActivePointerId = 0

    internal fun showToast(message: String) {
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        // Places the toast at the top center of the screen instead of the default position.
        toast.setGravity(Gravity.TOP or Gravity.CENTER, 0, 0)
        toast.show()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_camera, container, false)

    @SuppressLint("MissingPermission", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mScaleGestureDetector = ScaleGestureDetector(context, mScaleGestureListener)
        viewFinder = view.findViewById(R.id.view_finder)
        // Every touch on the root view goes to the pinch detector and the panner and hides the sub
        // toolbar. Returning true consumes ACTION_DOWN, so the rest of the gesture keeps coming to
        // this listener.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                mScaleGestureDetector!!.onTouchEvent(event)
                onPanning(event)
                hideSubToolbar()
                return true
            }

        })
        // Wired after viewFinder is assigned, since several button handlers act on it.
        initToolbarButtonsListener()
    }

    override fun onResume() {
        super.onResume()
        // The thread must exist first, because initializeCamera passes cameraHandler to the
        // camera. When returning from pause the texture already exists and the camera opens at
        // once; otherwise the listener opens it later.
        startBackgroundThread()
        if (viewFinder.isAvailable) {
            initializeCamera()
        } else {
            viewFinder.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        // The camera closes while its handler thread is still running, and only then is the thread
        // stopped.
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    private fun startBackgroundThread() {
        // Camera callbacks given cameraHandler run on this looper, not on the main thread.
        cameraThread = HandlerThread("CameraBackground").also { it.start() }
        cameraHandler = Handler(cameraThread?.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets queued messages finish, and join waits for the thread to end before the
        // references are dropped; if the wait is interrupted, the fields stay set.
        cameraThread?.quitSafely()
        try {
            cameraThread?.join()
            cameraThread = null
            cameraHandler = null
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Drags the viewfinder: ACTION_DOWN records the pointer, each ACTION_MOVE shifts the view by
     * the change since the last event and then stores the new position, and up or cancel stops
     * following.
     */
    private fun onPanning(motionEvent: MotionEvent) {
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val pointerIndex: Int = motionEvent.actionIndex
                // Remember where we started (for dragging)
                mLastTouchX = motionEvent.getX(pointerIndex)
                mLastTouchY = motionEvent.getY(pointerIndex)
                // Save the ID of this pointer (for dragging)
                mActivePointerId = motionEvent.getPointerId(0)
            }
            MotionEvent.ACTION_MOVE -> {
                // Find the index of the active pointer and fetch its position
                val (x: Float, y: Float) =
                    motionEvent.findPointerIndex(mActivePointerId).let { pointerIndex ->
                        // Calculate the distance moved
                        motionEvent.getX(pointerIndex) to motionEvent.getY(pointerIndex)
                    }

                // Permit dragging with mouse
                if (motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && motionEvent.buttonState == 0) {
                    updateSurfaceView((mLastTouchX - x), (mLastTouchY - y))
                } else {
                    updateSurfaceView((x - mLastTouchX), (y - mLastTouchY))
                }

                // Remember this touch position for the next move event
                mLastTouchX = x
                mLastTouchY = y
            }

            MotionEvent.ACTION_UP -> {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID
            }

            MotionEvent.ACTION_CANCEL -> {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID
            }

            // When the followed finger lifts while others stay down, tracking switches to another
            // finger: lifting index 0 picks index 1, any other index picks 0. The last position is
            // reset to that finger so the next move does not jump.
            MotionEvent.ACTION_POINTER_UP -> {

                val pointerIndex: Int = motionEvent.actionIndex
                val pointerId: Int = motionEvent.getPointerId(pointerIndex)

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    mLastTouchX = motionEvent.getX(newPointerIndex)
                    mLastTouchY = motionEvent.getY(newPointerIndex)
                    mActivePointerId = motionEvent.getPointerId(newPointerIndex)
                }
            }
        }
    }

    /**
     * Shifts the viewfinder by the offsets. When scale is not 1, it also resizes the layout and
     * moves the view by half the size change so the center stays put: width 1000 at scale 1.1
     * becomes 1100 and x moves by -50. Each call multiplies the current size, so scales compound.
     */
    private fun updateSurfaceView(offsetX: Float = 0f, offsetY: Float = 0f, scale: Float = 1f) {

        viewFinder.x += offsetX
        viewFinder.y += offsetY

        if (scale != 1.0f) {
            val viewWidth = (viewFinder.width * scale)
            val viewHeight = (viewFinder.height * scale)
            val layoutParams = FrameLayout.LayoutParams(viewWidth.toInt(), viewHeight.toInt())
            viewFinder.x += (viewFinder.width - viewWidth) / 2
            viewFinder.y += (viewFinder.height - viewHeight) / 2
            viewFinder.layoutParams = layoutParams
        }

    }

    /**
     * Builds the texture matrix only for the landscape display rotations; for 0 and 180 an
     * identity matrix is applied. It maps the view onto the buffer rectangle centered on the view,
     * scales to cover the view and rotates: ROTATION_90 (1) gives 90*(1-2) = -90 degrees and
     * ROTATION_270 (3) gives +90. A 2400x1080 view with a 1920x1080 buffer scales by max(1.0,
     * 1.25) = 1.25.
     */
    private fun configureTransform(width: Int, height: Int) {
        // Nothing is done while the fragment is detached from an activity.
        activity ?: return
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val bufferRect = RectF(0f, 0f, cameraWidth.toFloat(), cameraHeight.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(height.toFloat() / cameraHeight, width.toFloat() / cameraWidth)
            with(matrix) {
                postScale(scale, scale, centerX, centerY)
                postRotate((90 * (rotation - 2)).toFloat() , centerX, centerY)
            }
        }
        viewFinder.setTransform(matrix)
    }

    /**
     * On first availability the transform is set and the camera opened; later size changes only
     * reapply the aspect ratio.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
            initializeCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            viewFinder.setAspectRatio(cameraWidth, cameraHeight)
        }
        // Returning true lets the view release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        }
    }

    /**
     * Runs on the main thread: lists cameras, takes the last entry, suspends until openCamera
     * resumes with a device, then starts the preview. At least one backward-compatible camera is
     * required, because index is size minus one.
     */
    private fun initializeCamera() = lifecycleScope.launch(Dispatchers.Main) {
        val cameraManager = requireContext().applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameras = enumerateCameras(cameraManager)
        val index = cameras.size-1
        cameraId = cameras[index].cameraId
        pixelFormat = cameras[index].format
        camera = openCamera(cameraManager, cameraId, cameraHandler)
        Log.d(TAG, "Camera ${cameras[index].title} is Opened!")
        startPreview()
    }

    /**
     * Suspends until CameraOpenStateCallback resumes cont; camera events are delivered on handler.
     * First it stores the characteristics and replaces the orientation live data, removing the old
     * instance's observers so repeated opens do not stack them. It also creates the recorder that
     * closeCamera later releases.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun openCamera(
        manager: CameraManager,
        cameraId: String,
        handler: Handler? = null
    ): CameraDevice = suspendCancellableCoroutine { cont ->
        characteristics = manager.getCameraCharacteristics(cameraId)
        if (::relativeOrientation.isInitialized) relativeOrientation.removeObservers(viewLifecycleOwner)
        relativeOrientation = OrientationLiveData(requireContext(), characteristics).apply {
            // Orientation is only kept up to date here; it is read when recording starts
            observe(viewLifecycleOwner, OrientationObserver)
        }
        recorder = MediaRecorder()
        manager.openCamera(cameraId, CameraOpenStateCallback(cont, this, manager, cameraId, handler), handler)
    }

    /**
     * Closes the session before the device, then releases the recorder. Each field is nulled, so a
     * second call, such as onStop after onPause, finds nothing left to close.
     */
    internal fun closeCamera() {
        try {
            closePreviewSession()
            camera?.close()
            camera = null
            recorder?.release()
            recorder = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        }
    }

    /**
     * Rebuilds the preview: closes any session, builds a preview request aimed only at the
     * texture, replaces the ImageReader with one of the same size and format, and asks for a
     * session over both surfaces. The reader surface is in the session but not in the repeating
     * request, so it gets frames only when takePhoto targets it. The session arrives
     * asynchronously on cameraHandler, and onConfigured starts the repeating request.
     */
    private fun startPreview() {
        try {
            closePreviewSession()
            previewRequestBuilder = camera!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

            val texture = viewFinder.surfaceTexture
            // Set before the session is configured so the camera fills buffers of cameraWidth x
            // cameraHeight rather than the view's size.
            texture.setDefaultBufferSize(cameraWidth, cameraHeight)
            viewFinder.setAspectRatio(cameraWidth, cameraHeight)
            val previewSurface = Surface(texture)
            previewRequestBuilder.addTarget(previewSurface)
            // Closing the old reader frees its buffers before it is replaced; on the first call
            // there is nothing to close.
            if (::imageReader.isInitialized) imageReader.close()
            imageReader = ImageReader.newInstance(
                cameraWidth, cameraHeight, pixelFormat, IMAGE_BUFFER_SIZE
            )

            val surfaceList = listOf(previewSurface, imageReader.surface)
            camera!!.createCaptureSession(surfaceList, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    this@CameraFragment.session = session
                    updatePreview()
                }
                // After a failure session stays null, so updatePreview and the freeze button do
                // nothing.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    val error = RuntimeException("Camera $cameraId session configuration failed")
                    Log.e(TAG, error.message, error)
                }
            }, cameraHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Skips the request once the camera is closed. The repeating request keeps frames flowing
     * until stopRepeating or until the session closes, with no per-frame callback.
     */
    internal fun updatePreview() {
        if (camera == null) {
            return
        }
        try {
            previewRequestBuilder.set(
                CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO
            )
            session?.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }
    }

    private fun closePreviewSession() {
        // Safe to call repeatedly, because session is nulled after closing.
        session?.close()
        session = null
    }
    /**
     * Pinch zoom: each onScale passes the ratio of the current finger span to the previous one, so
     * the factors multiply; a span going from 200 to 220 gives 1.1, which grows the viewfinder by
     * 10%.
     */
    private val mScaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var lastSpan = 0f
        override fun onScaleBegin(scaleGestureDetector: ScaleGestureDetector): Boolean {
            lastSpan = scaleGestureDetector.currentSpan
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val span: Float = detector.currentSpan
            val spanDelta: Float = span / lastSpan
            updateSurfaceView(scale = spanDelta)
            lastSpan = span
            return true
        }

    }

    /** Captures a still image and returns it together with its capture metadata */
    @Throws(CameraAccessException::class)
    internal suspend fun takePhoto(): CombinedCaptureResult = suspendCoroutine { cont ->
        // Flush any images left in the image reader
        while (imageReader.acquireNextImage()?.also { it.close() } != null) {}
        // Capacity matches the number of reader buffers.
        val imageQueue = ArrayBlockingQueue<Image>(IMAGE_BUFFER_SIZE)
        imageReader.setOnImageAvailableListener({ reader ->
            val image = reader.acquireNextImage()
            Log.d(TAG, "Image available in queue: ${image.timestamp}")
            imageQueue.add(image)
        }, imageReaderHandler)
        session?.device?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply {
            addTarget(imageReader.surface)
        }?.also { request ->
            session?.capture(request.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    super.onCaptureCompleted(session, request, result)
                    // Wait for the image that belongs to this capture
                    val image = imageQueue.poll(IMAGE_CAPTURE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    if (image == null) {
                        cont.resumeWithException(RuntimeException("Image capture timed out"))
                    } else {
                        // The orientation falls back to 0 when no reading has arrived yet.
                        cont.resume(CombinedCaptureResult(
                            image, result, relativeOrientation.value ?: 0, imageReader.imageFormat))
                    }
                }
            }, cameraHandler)
        }
    }

    /** Saves a captured image to disk from a coroutine */
    internal suspend fun saveImageResult(result: CombinedCaptureResult): File =
        suspendCoroutine { cont ->
        when (result.format) {
            ImageFormat.JPEG, ImageFormat.DEPTH_JPEG -> {
                // A JPEG image carries the whole compressed file in plane 0, and remaining() gives
                // its byte count.
                val buffer = result.image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining()).apply { buffer.get(this) }
                try {
                    val imageFile = createImageFile(requireContext(), "jpg")
                    FileOutputStream(imageFile).use { it.write(bytes) }
                    cont.resume(imageFile)
                } catch (exc: IOException) {
                    Log.e(TAG, "Unable to write JPEG image to file", exc)
                    cont.resumeWithException(exc)
                }
            }
            // When the format is RAW we use the DngCreator utility library
            ImageFormat.RAW_SENSOR -> {
                // The characteristics are those stored by openCamera, so they belong to the camera
                // that took the image.
                val dngCreator = DngCreator(characteristics, result.metadata)
                try {
                    val imageFile = createImageFile(requireContext(), "dng")
                    FileOutputStream(imageFile).use { dngCreator.writeImage(it, result.image) }
                    cont.resume(imageFile)
                } catch (exc: IOException) {
                    Log.e(TAG, "Unable to write DNG image to file", exc)
                    cont.resumeWithException(exc)
                }
            }
            // No other formats are supported
            else -> {
                val exc = RuntimeException("Unknown image format: ${result.image.format}")
                Log.e(TAG, exc.message, exc)
                cont.resumeWithException(exc)
            }
        }
    }

    /**
     * Sets up the [MediaRecorder] and starts a [CameraDevice.TEMPLATE_RECORD] session for the
     * current camera.
     */
    internal fun startRecordingVideo() {
        try {
            // Keeps the current orientation for the length of the clip; stopRecordingVideo sets it
            // back to unspecified.
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            closePreviewSession()
            setUpMediaRecorder()

            val surfaceTexture = viewFinder.surfaceTexture.apply {
                setDefaultBufferSize(cameraWidth, cameraHeight)
            }
            val previewSurface = Surface(surfaceTexture)
            val recorderSurface = recorder?.surface
            // The record request targets the preview and the recorder; the reader surface is only
            // in the session, not in this request.
            previewRequestBuilder = camera!!.createCaptureRequest(
                CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(previewSurface)
                addTarget(recorderSurface!!)
            }

            // Start a capture session; the still-capture surface is registered too, since the
            // snapshot button stays usable while recording

            val surfaceList = listOf(previewSurface, recorder?.surface, imageReader.surface)
            camera?.createCaptureSession(surfaceList, RecordingSessionCallback(this), cameraHandler)

        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            // Back to its initial state, so that the next tap can set the recorder up again
            recorder?.reset()
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
            recorder?.reset()
        }
    }

    /**
     * Unlocks orientation, stops and resets the recorder, and restarts the preview on the same
     * camera. Then, if a file was kept, it shows a thumbnail, runs the media scanner and stores
     * the file as the thumbnail's tag, and it swaps the stop button back for the record button.
     */
    private fun stopRecordingVideo() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        Log.d(TAG, "Recording stopped. Output file: $outputVideoFile")
        var saved = true
        recorder?.apply {
            // stop() finalises the file, and reset() returns the recorder to its initial state so
            // setUpMediaRecorder can configure it again for the next clip. stop() throws when no
            // frame was recorded yet; that file holds no video and is deleted.
            try {
                stop()
            } catch (e: RuntimeException) {
                Log.e(TAG, e.toString())
                outputVideoFile?.delete()
                saved = false
            }
            reset()
        }


        startPreview()

        // Runs in the fragment's lifecycle scope, so the view updates are skipped if the
        // fragment's lifecycle has already ended.
        lifecycleScope.launch(Dispatchers.Main) {
            if (saved) {
                // MICRO_KIND asks for the smallest thumbnail size.
                val thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(outputVideoFile?.absolutePath, MediaStore.Video.Thumbnails.MICRO_KIND)
                requireView().findViewById<ImageView>(R.id.toolbar_thumbnail)
                    .setImageBitmap(thumbnailBitmap)
                MediaScannerConnection.scanFile(
                    context, arrayOf(outputVideoFile?.absolutePath), null, null)
                // The thumbnail click handler casts this tag to File to open the clip in a viewer.
                requireView().findViewById<ImageView>(R.id.toolbar_thumbnail).tag =
                    outputVideoFile
                requireView().findViewById<ImageView>(R.id.toolbar_thumbnail)
                    .visibility = View.VISIBLE
                showToast("New video was saved in Movies")
            }

            // Cleared whether or not the clip was kept.
            isRecording = false
            requireView().findViewById<LinearLayout>(R.id.toolbar_stop_recording)
                .visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.toolbar_record)
                .visibility = View.VISIBLE

        }
    }

    /**
     * Creates a new file for each clip, then configures the recorder in the order MediaRecorder
     * needs: sources, then output format, then file, bitrate, rate, size and encoders, then
     * prepare. An IOException from prepare goes up to startRecordingVideo, which resets the
     * recorder.
     */
    @Throws(IOException::class)
    private fun setUpMediaRecorder() {
        outputVideoFile = createVideoFile(requireContext(), "mp4")
        // Sets output orientation based on current sensor value at start time
        relativeOrientation.value?.let { recorder?.setOrientationHint(it) }

        recorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(outputVideoFile?.absolutePath)
            setVideoEncodingBitRate(RECORDER_VIDEO_BITRATE)
            if (cameraFPS > 0) setVideoFrameRate(cameraFPS)
            setVideoSize(cameraWidth, cameraHeight)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

            prepare()
        }
    }

    /**
     * A second thread for reader callbacks, created with the fragment and quit in onDestroy. It is
     * kept apart from the camera thread because takePhoto's completion callback blocks
     * cameraHandler while waiting for the image that this thread delivers.
     */
    private val imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
    internal val imageReaderHandler = Handler(imageReaderThread.looper)

    private fun initToolbarButtonsListener() {
        // The freeze state lives in the click lambda, so it starts as false again whenever the
        // buttons are wired anew.
        var isCameraFreezing = false

        // Freezing stops the repeating request so the texture keeps showing the last frame; a
        // second tap sends the built preview request again. The button stays disabled until the
        // posted runnable runs, which drops a tap queued in between.
        requireView().findViewById<LinearLayout>(R.id.toolbar_camera_freeze).setOnClickListener {
            it.isEnabled = false
            if (isCameraFreezing) {
                session?.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler)
                isCameraFreezing = false
            } else {
                session?.stopRepeating()
                isCameraFreezing = true
            }
            it.post { it.isEnabled = true }
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_snapshot)
            .setOnClickListener(CapturePhotoClickListener(this))

        // Checks a system feature flag and, only when it is absent, starts a gallery package
        // through its launch intent; when that package is not installed, only an error is logged.
        requireView().findViewById<LinearLayout>(R.id.toolbar_folder).setOnClickListener {
            val isChrome = context?.packageManager?.hasSystemFeature("org.chromium.arc.device_management")!!

            Log.d(TAG,"isChrome: $isChrome")

            if (!isChrome) {
                val intent = context?.packageManager?.getLaunchIntentForPackage("org.codeaurora.gallery")
                if (intent != null) {
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    Log.i(TAG, "Launch app=$intent")
                    startActivity(intent)
                } else {
                    Log.e(TAG, "can't find package com.android.gallery3d!")
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.toolbar_thumbnail).setOnClickListener {
            val thumbnail = requireView().findViewById<ImageView>(R.id.toolbar_thumbnail)
            // The tag is the video File stored by stopRecordingVideo after a save.
            val file = thumbnail.tag as File
            val intent = Intent()

            intent.action = Intent.ACTION_VIEW
            // The authority must match the provider declared in the manifest; the read grant lets
            // the viewing app open the file. Data and type are set together, since setting either
            // alone clears the other.
            intent.setDataAndType(FileProvider.getUriForFile(
                it.context, "com.talvanix.flexandroid.provider", file
            ), MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension))
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_record)
            .setOnClickListener(RecordVideoClickListener(this))

        requireView().findViewById<LinearLayout>(R.id.toolbar_stop_recording).setOnClickListener{
            stopRecordingVideo()
        }

        // Zoom steps are 10% each way, but one in and one out do not cancel: 1.1 × 0.9 = 0.99 of
        // the original size.
        requireView().findViewById<LinearLayout>(R.id.toolbar_zoom_in).setOnClickListener {
            updateSurfaceView(scale = 1.1f)
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_zoom_out).setOnClickListener {
            updateSurfaceView(scale = 0.9f)
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_rotate).setOnClickListener {
            // Rotates only the view, not the camera output or the recording; each tap adds another
            // 90 degrees.
            viewFinder.rotation += 90f
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_camera_mirror).setOnClickListener {
            // Mirrors by negating scaleX, so two taps restore the view.
            viewFinder.scaleX *= -1
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_settings).setOnClickListener {
            showToast("v1.0.1(06/23/2020)")
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_zoommeeting).setOnClickListener {
            // Opens a dialog fragment, created with two string arguments, through the activity's
            // support fragment manager.
            val ft = activity!!.supportFragmentManager.beginTransaction()
            val newFragment: DialogFragment =
                ZoomMeetingDashboardFragment.newInstance(
                    "1",
                    "2"
                )
            newFragment.show(ft, "Dialog")
        }

        requireView().findViewById<LinearLayout>(R.id.toolbar_view).setOnClickListener {
            // Puts the sub toolbar two button widths left of the tapped button plus 16 px: a
            // button at x 800 with width 96 gives 624.
            val buttonPos = IntArray(2)
            requireView().findViewById<LinearLayout>(R.id.toolbar_view).getLocationInWindow(buttonPos)
            it.getLocationInWindow(buttonPos)
            requireView().findViewById<LinearLayout>(R.id.sub_toolbar)
                .x = buttonPos[0] - resources.getDimension(R.dimen.toolbar_button_width)*2 + 16
            // Show sub toolbar
            showSubToolbar(
                requireView().findViewById<LinearLayout>(R.id.toolbar_zoom_in),
                requireView().findViewById<LinearLayout>(R.id.toolbar_zoom_out),
                requireView().findViewById<LinearLayout>(R.id.toolbar_rotate),
                requireView().findViewById<LinearLayout>(R.id.toolbar_camera_mirror)
            )
        }
    }

    /**
     * Of the four sub toolbar buttons, shows those passed in and hides the rest, then makes the
     * sub toolbar itself visible.
     */
    private fun showSubToolbar(vararg button: View) {
        val allButtons = arrayOf(
            requireView().findViewById<LinearLayout>(R.id.toolbar_zoom_in),
            requireView().findViewById<LinearLayout>(R.id.toolbar_zoom_out),
            requireView().findViewById<LinearLayout>(R.id.toolbar_rotate),
            requireView().findViewById<LinearLayout>(R.id.toolbar_camera_mirror)
        )
        for (i in 0 until allButtons.size) {
            if (allButtons[i] in button) {
                allButtons[i].visibility = View.VISIBLE
            } else {
                allButtons[i].visibility = View.GONE
            }
        }
        requireView().findViewById<LinearLayout>(R.id.sub_toolbar).visibility = View.VISIBLE
    }

    private fun hideSubToolbar() {
        requireView().findViewById<LinearLayout>(R.id.sub_toolbar).visibility = View.GONE
    }

    /**
     * Closes the camera again, catching and logging anything thrown; after onPause this usually
     * finds nothing left to close.
     */
    override fun onStop() {
        super.onStop()
        try {
            closeCamera()
        } catch (exc: Throwable) {
            Log.e(TAG, "Error closing camera", exc)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // cameraThread is normally already null here, because onPause stopped it; the reader
        // thread is only quit here.
        cameraThread?.quitSafely()
        imageReaderThread.quitSafely()
    }

}
