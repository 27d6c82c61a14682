package io.gallero.common

/**
 * Outcome of an operation: [Success] with its data, or a [Failure]. A failure is a Throwable, so it
 * can be thrown (see [ReturnBlockScope.getOrReturn]) and caught as it is.
 */
sealed interface Result<out T> {

    data class Success<out T>(val data: T) : Result<T>

    sealed class Failure(message: String) : Throwable(message), Result<Nothing>

    class InvalidArgumentError(message: String) : Failure(message)

    class IoError(message: String) : Failure(message)

    class IllegalStateError(message: String) : Failure(message)

    class UnknownError(message: String) : Failure(message)

    /** The data of a success, null for a failure. */
    fun getOrNull(): T? = (this as? Success)?.data

    /** The data of a success; a failure is thrown. */
    fun getOrThrow(): T = when (this) {
        is Success -> data
        is Failure -> throw this
    }
}
