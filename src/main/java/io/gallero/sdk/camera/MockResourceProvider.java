package io.gallero.sdk.camera;

/**
 * Image files the mock camera ({@link CameraViewType.Mock}) shows: the preview frame, and the
 * picture it returns on takePicture. A path may be a plain path or a file:// URI; null means none.
 */
public interface MockResourceProvider {

    String getFrameImagePath();

    String getCapturedImagePath();
}
