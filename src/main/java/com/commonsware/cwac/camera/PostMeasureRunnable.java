package com.commonsware.cwac.camera;

/**
 * Lays out the preview on the view's thread once the measurer has settled the preview size.
 */
public final class PostMeasureRunnable implements Runnable {

	public final PreviewMeasurer measurer;

	public PostMeasureRunnable(PreviewMeasurer measurer) {
		this.measurer = measurer;
	}

	@Override
	public final void run() {
		measurer.preview.layoutPreview(measurer.width, measurer.height);
	}
}
