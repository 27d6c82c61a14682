package io.gallero.sdk.exceptions.camera

/**
 * Encoding or decoding of image data failed.
 */
class CodecFailedException(
    message: String,
    val failureType: FailureType = FailureType.UNKNOWN
) : RuntimeException(message) {

    enum class FailureType {
        UNKNOWN,
        ENCODE_FAILED
    }
}
