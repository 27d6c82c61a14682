/*
 * Contract invoked once an autofocus pass has completed.
 */
package io.gallero.sdk.ui.camera;

public interface AutofocusListener {
    void onAutoFocusCompleted();
}
