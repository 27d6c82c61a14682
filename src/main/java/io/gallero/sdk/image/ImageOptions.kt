package io.gallero.sdk.image

/** Where the first pixel of raw data lies; [TOP_RIGHT] data is mirrored horizontally on load. */
enum class ImageOrigin {
    TOP_LEFT,
    TOP_RIGHT
}

/** Clockwise turn applied to raw data on load. */
enum class ImageRotation(val degrees: Int) {
    NONE(0),
    CLOCKWISE_90(90),
    CLOCKWISE_180(180),
    COUNTERCLOCKWISE_90(270)
}

/** [LAZY] decodes the encoded bytes on first use instead of at load. */
enum class BufferLoadMode {
    EAGER,
    LAZY
}

enum class EncryptionMode {
    DISABLED
}

/** Raw (NV21, YUV_420_888) data: the mirroring origin comes first, then the turn. */
data class RawImageLoadOptions(
    val origin: ImageOrigin = ImageOrigin.TOP_LEFT,
    val rotationOnLoad: ImageRotation = ImageRotation.NONE
)

data class BufferImageLoadOptions(val loadMode: BufferLoadMode = BufferLoadMode.EAGER)

data class PathImageLoadOptions(val encryptionMode: EncryptionMode = EncryptionMode.DISABLED)

/** [quality] is used for JPEG; a path ending in .png is written as PNG. */
data class SaveImageOptions(val quality: Int = 100)
