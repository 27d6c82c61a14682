/*
 * Preview surface contract: refresh it, attach it to a MediaRecorder as display, expose its View.
 */
package com.commonsware.cwac.camera;

import android.media.MediaRecorder;
import android.view.View;

public interface PreviewTarget {

	void refreshPreview();

	void setRecorderDisplay(MediaRecorder r);

	View getView();
}
