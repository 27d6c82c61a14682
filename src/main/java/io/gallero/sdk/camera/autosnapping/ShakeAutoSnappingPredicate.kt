/*
 * Reports whether the device has been still long enough for an automatic snap. An inner listener,
 * fed by an accelerometer SignificantMoveCatcher, stamps the time of each move and fires
 * moveCallback. checkState measures the time since that stamp, and onResume must run before any
 * moves are seen.
 */
package io.gallero.sdk.camera.autosnapping

import android.content.Context
import android.os.SystemClock

class ShakeAutoSnappingPredicate(context: Context) : IShakeAutoSnappingPredicate {
    /**
     * Set at construction, so checkState returns false during the first 2000 ms even if nothing
     * moves.
     */
    private var lastMoveTimeMs = SystemClock.elapsedRealtime()
    private val moveCatcher: SignificantMoveCatcher = SignificantMoveCatcher(context.applicationContext)
    override var moveCallback: (() -> Unit)? = null
    override var isEnabled: Boolean = true
    private val moveListener = object : SignificantMoveListener {
        override var moveThreshold: Float = SignificantMoveListener.THRESHOLD_LOW
        override fun onSignificantMove() {
            lastMoveTimeMs = SystemClock.elapsedRealtime()
            moveCallback?.invoke()
        }
    }

    override fun checkState(param: Unit): Boolean {
        return if (isEnabled) {
            val currentTimeMs = SystemClock.elapsedRealtime()
            val diff = currentTimeMs - lastMoveTimeMs
            diff > DELAY_AFTER_MOVE_MS
        } else {
            true
        }
    }

    override fun onResume() {
        // Unregistering first clears the catcher's stored listener, so its same-listener check
        // does not skip this registration.
        moveCatcher.unregisterSignificantMoveListener(moveListener)
        moveCatcher.registerSignificantMoveListener(moveListener)
    }

    override fun onPause() {
        moveCatcher.unregisterSignificantMoveListener(moveListener)
    }

    companion object {
        @Deprecated("")
        const val DELAY_AFTER_MOVE_MS = 2000
    }
}
