package io.gallero.sdk.exceptions.camera

/**
 * The camera is configured in a way the SDK does not support.
 */
class CameraConfigurationException(message: String) : RuntimeException(message)
