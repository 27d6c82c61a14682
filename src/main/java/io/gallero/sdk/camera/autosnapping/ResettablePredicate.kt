package io.gallero.sdk.camera.autosnapping

/**
 * A predicate with inner state that the controller clears after a snap, a cancel or a disable.
 */
interface ResettablePredicate {
    fun reset()
}
