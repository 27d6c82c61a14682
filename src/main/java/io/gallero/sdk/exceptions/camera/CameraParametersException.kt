package io.gallero.sdk.exceptions.camera

/**
 * The camera's parameters do not allow the requested setting.
 */
class CameraParametersException(message: String) : RuntimeException(message)
