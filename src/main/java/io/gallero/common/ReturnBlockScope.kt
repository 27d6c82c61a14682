package io.gallero.common

/**
 * Scope of a block that returns a [Result]: [getOrReturn] unwraps a success and throws a failure,
 * which the block catches and returns as it is.
 */
class ReturnBlockScope {
    fun <T> getOrReturn(result: Result<T>): T = result.getOrThrow()
}
