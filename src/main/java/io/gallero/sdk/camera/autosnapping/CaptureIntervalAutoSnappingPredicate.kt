package io.gallero.sdk.camera.autosnapping

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

/**
 * {@link IAutoSnappingPredicate} which snaps once {@link CaptureIntervalAutoSnappingPredicate#intervalMs} has passed since it was armed.
 */
class CaptureIntervalAutoSnappingPredicate : IAutoSnappingPredicate<Unit>, ResettablePredicate {

    companion object{
        const val DEFAULT_SENSITIVITY = 0.66f
    }

    /**
     * The time in ms after which an image should be captured automatically.
     */
    private val intervalMs = AtomicLong(0)

    /**
     * Flag indicating that we are in a waiting state.
     * Needed so that we do not capture immediately.
     */
    private var armed: Boolean = false

    /**
     * The point in time when the predicate was armed.
     */
    private var armedAtMs: Long = 0

    init{
        setSensitivity(DEFAULT_SENSITIVITY)
    }

    var stateListener: IAutoSnappingController.AutoSnappingStateListener =
        IAutoSnappingController.AutoSnappingStateListener.NULL

    fun setSensitivity(sensitivity: Float) {
        val sensitivity = sensitivity.coerceIn(0f..1f)
        // Sensitivity maps linearly to a 0 to 3000 ms delay: the default 0.66 gives about 1020 ms,
        // 1 snaps on the next check, 0 waits 3 s.
        val interval = (1F - sensitivity) * 3000L
        intervalMs.set(interval.toLong())
    }

    override fun checkState(param: Unit) : Boolean {
        // The first call only arms and starts the countdown, so a snap never fires on the very
        // first frame.
        if (!armed) {
            armed = true
            armedAtMs = SystemClock.elapsedRealtime()
            stateListener.onAutoSnappingIn(intervalMs.get())
            return false
        }

        // Strictly greater, so with zero interval the earliest snap is the next check after
        // arming; firing disarms so the next cycle begins again.
        if (SystemClock.elapsedRealtime() - armedAtMs > intervalMs.get()) {
            armed = false
            return true
        }

        return false
    }

    override fun reset() {
        // Each reset notifies the listener of a cancel, even when not armed.
        armed = false
        stateListener.onAutoSnappingCanceled()
    }
}
