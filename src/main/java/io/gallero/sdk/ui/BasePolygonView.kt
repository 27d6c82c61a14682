package io.gallero.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Base of the views that draw a detected polygon over the camera preview. The camera views find
 * it among their children or siblings by this type and fit it to the visible preview.
 */
open class BasePolygonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs)
