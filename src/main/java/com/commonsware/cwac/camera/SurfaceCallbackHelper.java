/*
 * Owns a SurfaceView for a CameraController and turns its surface callbacks into camera work.
 * Creation and refresh post a SurfaceChangedRunnable with the surface frame's right and bottom to
 * the controller's shared handler. Size changes call initPreview directly, and destruction
 * unregisters this callback and posts a CameraReleaser to that handler. As a PreviewTarget it
 * hands its surface to a MediaRecorder and returns the SurfaceView as its view.
 */
package com.commonsware.cwac.camera;

import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public final class SurfaceCallbackHelper implements PreviewTarget, SurfaceHolder.Callback {

	public final CameraController preview;
	public SurfaceView surfaceView = null;
	public SurfaceHolder surfaceHolder = null;

	public SurfaceCallbackHelper(CameraController preview) {
		this.preview = preview;
		// The SurfaceView is built from the controller's context, so the controller must be a View
		// or this cast throws.
		this.surfaceView = new SurfaceView(((View) preview).getContext());
		this.surfaceHolder = surfaceView.getHolder();
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.surfaceHolder.addCallback(this);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		CameraController.handler.post(new SurfaceChangedRunnable(this.preview, holder, holder.getSurfaceFrame().right, holder.getSurfaceFrame().bottom));
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.preview.initPreview(width, height);
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		this.surfaceHolder.removeCallback(this);
		CameraController.handler.post(new CameraReleaser(this.preview));
	}

	@Override
	public final void refreshPreview() {
		CameraController.handler
				.post(new SurfaceChangedRunnable(preview, surfaceHolder, surfaceHolder.getSurfaceFrame().right, surfaceHolder.getSurfaceFrame().bottom));
	}

	@Override
	public final void setRecorderDisplay(MediaRecorder mediaRecorder) {
		mediaRecorder.setPreviewDisplay(this.surfaceHolder.getSurface());
	}

	@Override
	public final View getView() {
		return this.surfaceView;
	}
}
