/*
 * Runnable that asks the camera host for a preview size for the given width and height and stores
 * it on the controller. It prefers the host's video size unless the recording hint is still-only.
 * When a size is already stored and the new one differs, it stops any running preview, swaps in
 * the new size and re-initialises the preview synchronously. It then posts a PostMeasureRunnable
 * on the controller's view.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;

public final class PreviewMeasurer implements Runnable {

	public final int width;
	public final int height;
	public final CameraController preview;

	public PreviewMeasurer(CameraController preview, int width, int height) {
		this.preview = preview;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		CameraController preview = this.preview;

		// Without an open camera and its parameters, nothing is measured and no
		// PostMeasureRunnable is posted.
		if (preview.camera == null || preview.getCameraParameters() == null) return;

		Camera.Size previewSize = null;
		try {
			if (preview.getCameraHost().getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY) {
				previewSize = preview.getCameraHost()
						.getPreferredPreviewSizeForVideo(preview.getDisplayOrientation(), width, height,
								preview.getCameraParameters(), null);
			}
			// Fall back to the regular preview size when there is no video size or it has fewer than 65536 pixels
			if (previewSize == null || previewSize.width * previewSize.height < 65536) {
				previewSize = preview.getCameraHost()
						.getPreviewSize(preview.getDisplayOrientation(), width, height, preview.getCameraParameters());
			}
		} catch (Exception e) {
			// If the host throws before any size is chosen, previewSize stays null and the stored
			// size is kept.
			Log.v(PreviewMeasurer.class.getSimpleName(), "onMeasure(). Could not work with camera parameters.");
		}

		if (previewSize != null) {
			// The first measurement only records the size and leaves the preview alone.
			if (preview.previewSize == null) {
				preview.previewSize = previewSize;
			} else if (preview.previewSize.width != previewSize.width || preview.previewSize.height != previewSize.height) {
				// The preview is stopped before the size changes and is set up again by
				// initPreviewSync below.
				if (preview.inPreview) {
					preview.stopPreviewSync();
				}
				preview.previewSize = previewSize;
				preview.initPreviewSync(width, height);
			}
		}

		((View) preview).post(new PostMeasureRunnable(this));
	}
}
