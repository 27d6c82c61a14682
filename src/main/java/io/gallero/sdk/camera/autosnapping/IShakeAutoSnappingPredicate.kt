package io.gallero.sdk.camera.autosnapping

/**
 * Predicate that blocks snapping while the device moves; moveCallback is invoked on each significant move.
 */
interface IShakeAutoSnappingPredicate : IAutoSnappingPredicate<Unit> {
    var moveCallback: (() -> Unit)?
    var isEnabled: Boolean

    fun onResume()

    fun onPause()
}
