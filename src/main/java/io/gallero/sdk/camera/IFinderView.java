package io.gallero.sdk.camera;

/**
 * A view that shows the finder; the camera views hand it the preview size through its finder math.
 */
public interface IFinderView {
    IFinderCoreMath getFinderCoreMath();
}
