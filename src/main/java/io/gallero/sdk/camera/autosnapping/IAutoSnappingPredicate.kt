package io.gallero.sdk.camera.autosnapping

/**
 * One condition of auto-snapping, checked by the controller before each snap.
 * @param<T> optional extra data for the check, {@code Unit} by default.
 */
interface IAutoSnappingPredicate<T> {
    /**
     * @return whether this predicate allows snapping right now.
     */
    fun checkState(param: T = Unit as T): Boolean
}
