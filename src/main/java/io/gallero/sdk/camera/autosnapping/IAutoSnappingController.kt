package io.gallero.sdk.camera.autosnapping

/**
 * Low-API controller interface for attaching to Camera and for delivering states to UI.
 * @param<T> Generic parameter allowing to extend auto-snapping delegation with extra data for predicate processing.
 * Implementations may override behavior if need to process some extra stuff without creating of overloaded methods.
 */
interface IAutoSnappingController<in T> {
    /**
     * Entry point for checking incoming frames / pictures; sends a signal to controller, enabling
     * snap logic execution (e.g. MRZ or quadrangle detection).
     * @param parameter delegation parameter, {@code Unit} by default.
     */
    fun trySnap(parameter: T = Unit as T)

    interface AutoSnappingStateListener {
        /**
         * Indicates that device moves, so auto-snapping is reset.
         */
        fun onAutoSnappingCanceled()

        /**
         * Indicates that auto-snapping will be performed in some time.
         * @param ms estimated relative time in ms.
         */
        fun onAutoSnappingIn(ms: Long)

        // The default listener ignores every event, so callers need no null checks.
        fun onAutoSnappingFinished()

        companion object {
            val NULL: AutoSnappingStateListener = object : AutoSnappingStateListener {
                override fun onAutoSnappingCanceled() {}
                override fun onAutoSnappingIn(ms: Long) {}
                override fun onAutoSnappingFinished() {}
            }
        }
    }

    interface Callback{
        /**
         * Indicates that snapping started. Works simultaneously with auto-snapping active and button pressed.
         * @return whether user wants to cancel auto-snapping -> {@code true} if he wants. {@code false} otherwise.
         */
        fun onAutoSnapping(): Boolean
        companion object {
            /**
             * Returning false never cancels a snap, so the default callback always lets
             * auto-snapping proceed.
             */
            val NULL = object : Callback {
                override fun onAutoSnapping(): Boolean {
                    return false
                }
            }
        }
    }
}
