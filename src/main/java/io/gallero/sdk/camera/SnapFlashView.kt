/*
 * Shows a white overlay that flashes when played: it appears at 0.9 alpha, springs to transparent,
 * then hides. One lazily built spring animator serves every flash. playSelf and cancel post their
 * work to the view's queue, so calls run in order on the UI thread.
 */
package io.gallero.sdk.camera

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

internal class SnapFlashView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Built on the first flash or cancel; it animates this view's alpha toward 0.
     */
    private val snapAnimator by lazy {
        createSnapAnimator(this)
    }

    init {
        // Hidden until a flash starts; the end listener hides it again.
        visibility = View.GONE
        setBackgroundColor(Color.WHITE)
    }

    fun playSelf() {
        post {
            startFlash(this)
        }
    }

    fun cancel() {
        post {
            cancelFlash(this)
        }
    }

    companion object {
        private fun onSnapAnimationEnd(snapFlashView: SnapFlashView, animation: DynamicAnimation<*>, canceled: Boolean, value: Float, velocity: Float) {
            // Runs for completed and canceled springs alike, so each flash ends hidden.
            snapFlashView.visibility = View.GONE
            if (!canceled) {
                animation.cancel()
            }
        }

        private fun createSnapAnimator(snapFlashView: SnapFlashView) = SpringAnimation(snapFlashView, DynamicAnimation.ALPHA, 0f).apply {
            // No-bounce damping with low stiffness gives a slow fade without overshoot.
            spring.dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            spring.stiffness = SpringForce.STIFFNESS_LOW
            addEndListener { animation, canceled, value, velocity ->
                onSnapAnimationEnd(snapFlashView, animation, canceled, value, velocity)
            }
        }

        private fun startFlash(snapFlashView: SnapFlashView) {
            snapFlashView.apply {
                // Starts almost opaque white and springs down to transparent. A fade still running
                // is ended first, as it would otherwise carry on from its own value.
                snapAnimator.cancel()
                alpha = 0.9f
                visibility = View.VISIBLE
                snapAnimator.animateToFinalPosition(0f)
            }
        }

        private fun cancelFlash(snapFlashView: SnapFlashView) {
            snapFlashView.apply {
                // Stopping a running spring fires the end listener, which hides the view.
                snapAnimator.cancel()
            }
        }
    }
}
