/*
 * Receives notice from SignificantMoveCatcher when filtered acceleration change exceeds
 * moveThreshold.
 */
package io.gallero.sdk.camera.autosnapping

interface SignificantMoveListener {
    var moveThreshold: Float
    companion object {
        const val THRESHOLD_LOW = 0.6f
        const val THRESHOLD_HIGH = 5f
    }

    fun onSignificantMove()
}
