package io.gallero.sdk.camera

/**
 * Source of preview frames that hands them to the attached [FrameHandler]s.
 */
interface PreviewBuffer {
    fun addFrameHandler(frameHandler: FrameHandler)

    fun removeFrameHandler(frameHandler: FrameHandler)

    fun getAttachedFrameHandler(clazz: Class<out FrameHandler>): FrameHandler?
}
