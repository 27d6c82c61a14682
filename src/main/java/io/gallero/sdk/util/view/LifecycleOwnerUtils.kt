package io.gallero.sdk.util.view

import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner

/**
 * Walks the ContextWrapper chain from [context] to the first LifecycleOwner (e.g. the Activity),
 * or null when there is none.
 */
fun unwrapLifecycleOwner(context: Context?): LifecycleOwner? {
    var current = context
    while (current != null) {
        if (current is LifecycleOwner) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
