package io.gallero.sdk.camera

/**
 * The camera view type that camera views are created with; CameraX by default.
 */
object GalleroCameraViewConfigurationProvider {

    private var cameraViewType: CameraViewType = CameraViewType.CameraX()

    @JvmStatic
    fun getCameraViewType(): CameraViewType = cameraViewType

    @JvmStatic
    fun setCameraViewType(cameraViewType: CameraViewType) {
        this.cameraViewType = cameraViewType
    }
}
