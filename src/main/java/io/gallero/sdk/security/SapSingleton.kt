/*
 * STAND-IN: this is not a licence check that can ever pass. No licence key exists and none is made
 * here; isLicenseActive is false, always, and nothing may set it true or bypass it. Every
 * takePicture that checks it therefore ends in onTakePictureCancelled.
 */
package io.gallero.sdk.security

/**
 * The SDK licence check (stand-in that always refuses, see the top of this file).
 */
class SapSingleton private constructor() {

    /** Always false: there is no licence. */
    val isLicenseActive: Boolean
        get() = false

    companion object {
        private val instance = SapSingleton()

        @JvmStatic
        fun getInstance(): SapSingleton = instance
    }
}
