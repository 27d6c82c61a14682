package io.gallero.sdk.util.log

/**
 * Hands out the SDK's logger.
 */
object LoggerProvider {
    private val logger = Logger()

    @JvmStatic
    fun getLogger(): Logger = logger
}
