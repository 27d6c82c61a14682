package io.gallero.sdk.camera

/**
 * The camera implementation a camera container view creates, with its settings.
 */
sealed class CameraViewType {

    /** The legacy camera (android.hardware.Camera, CWAC camera). */
    object CwacCamera : CameraViewType()

    /** CameraX. */
    data class CameraX(
        val cameraModule: CameraModule = CameraModule.BACK,
        val forceMaxSnappingSize: Boolean = false,
        val forceMaxSnappingQuality: Boolean = false,
        /** Frames per second handed to the frame handlers at most; null means no limit. */
        val customAnalyzerFpsLimit: Float? = null,
        val mirrorAnalyzerFrame: Boolean = false,
        /** Saves every analyzed frame to Downloads/camera_frames (debugging). */
        val saveDebugFramesSequence: Boolean = false,
        /** How many saved frames are kept; the oldest is deleted first. */
        val saveDebugFramesSequenceCount: Int = 30
    ) : CameraViewType()

    /** A mock camera that replays image files named by [resourceProvider]. */
    data class Mock(
        val resourceProvider: MockResourceProvider,
        val delayBetweenFramesMs: Long = 100L,
        /** How often a missing or empty frame file is looked for again before an error is shown. */
        val imageFileReadAttemptLimit: Int = 3,
        val imageFileReadAttemptDelay: Long = 500L,
        val tryHideFinderView: Boolean = false,
        val tryHidePolygonView: Boolean = false,
        val showDebugImage: Boolean = true,
        /** Reloads the frame when the file at the same path changes. */
        val forceImageUploadOnSamePath: Boolean = false
    ) : CameraViewType()
}
