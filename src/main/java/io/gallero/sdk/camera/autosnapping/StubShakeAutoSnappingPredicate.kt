/*
 * No-op predicate that never listens to sensors; checkState always returns true, so movement never
 * holds back snapping.
 */
package io.gallero.sdk.camera.autosnapping

class StubShakeAutoSnappingPredicate : IShakeAutoSnappingPredicate {
    override var moveCallback: (() -> Unit)? = null
    override fun onResume() {}

    override fun onPause() {}

    override var isEnabled: Boolean = false
    override fun checkState(param: Unit): Boolean {
        return true
    }
}
