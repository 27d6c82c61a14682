package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Base camera view. Holds its preview target's view, opens the host's camera on onResume and
 * releases it on onPause; the camera work runs on the static handler's own thread.
 */
public abstract class CameraController extends ViewGroup implements Camera.AutoFocusCallback {

	public static final Handler handler;

	static {
		HandlerThread thread = new HandlerThread("CameraController");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public Camera camera = null;
	public Camera.Size previewSize = null;
	public boolean inPreview = false;
	public boolean autoFocusInProgress = false;

	/**
	 * Rotation in degrees that turns a taken picture upright: set from the display when the camera
	 * opens, then from the device orientation while the listener is enabled.
	 */
	public int pictureOrientation = 0;
	public final OrientationEventListener orientationListener;

	private CameraHost host = null;
	private PreviewTarget previewTarget = null;
	private Camera.Parameters cameraParameters = null;
	private int cameraId = -1;
	private int displayOrientation = 0;

	public CameraController(Context context) {
		super(context);
		this.orientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation != ORIENTATION_UNKNOWN) {
					pictureOrientation = getPictureRotation(orientation);
				}
			}
		};
	}

	public CameraHost getCameraHost() {
		return host;
	}

	// Must be set before onResume.
	public void setCameraHost(CameraHost host) {
		this.host = host;
	}

	public int getDisplayOrientation() {
		return displayOrientation;
	}

	public Camera.Parameters getCameraParameters() {
		return cameraParameters;
	}

	public void setCameraParameters(Camera.Parameters parameters) {
		setCameraParametersSync(parameters);
	}

	public void setCameraParametersSync(Camera.Parameters parameters) {
		cameraParameters = parameters;
		if (camera != null) {
			camera.setParameters(parameters);
		}
	}

	public void onResume() {
		previewTarget = new SurfaceCallbackHelper(this);
		addView(previewTarget.getView());
		// Queued behind any release still pending from onPause.
		handler.post(() -> openCamera());
	}

	public void onPause() {
		handler.post(new CameraReleaser(this));
		if (previewTarget != null) {
			removeView(previewTarget.getView());
			previewTarget = null;
		}
	}

	private void openCamera() {
		if (camera != null) return;
		cameraId = host.getCameraId();
		if (cameraId < 0) {
			host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
			return;
		}
		try {
			Camera camera = Camera.open(cameraId);
			this.camera = camera;
			cameraParameters = camera.getParameters();
			onCameraOpen(camera);
		} catch (RuntimeException e) {
			host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
		}
	}

	/**
	 * Called on the camera thread once the camera is open; sets its display orientation.
	 */
	public void onCameraOpen(Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			pictureOrientation = (info.orientation + degrees) % 360;
			displayOrientation = (360 - pictureOrientation) % 360;
		} else {
			displayOrientation = (info.orientation - degrees + 360) % 360;
			pictureOrientation = displayOrientation;
		}
		camera.setDisplayOrientation(displayOrientation);
	}

	private int getPictureRotation(int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		orientation = (orientation + 45) / 90 * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation - orientation + 360) % 360;
		}
		return (info.orientation + orientation) % 360;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (width > 0 && height > 0) {
			handler.post(new PreviewMeasurer(this, width, height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutPreview(r - l, b - t);
	}

	/**
	 * Centres the preview view: it covers the whole area with a full-bleed host, else fits inside.
	 */
	public void layoutPreview(int width, int height) {
		if (getChildCount() == 0) return;
		View child = getChildAt(0);
		int previewWidth = width;
		int previewHeight = height;
		if (previewSize != null) {
			if (displayOrientation == 90 || displayOrientation == 270) {
				previewWidth = previewSize.height;
				previewHeight = previewSize.width;
			} else {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			}
		}
		boolean wider = width * previewHeight > height * previewWidth;
		if (wider != host.useFullBleedPreview()) {
			int scaledChildWidth = previewWidth * height / previewHeight;
			child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
		} else {
			int scaledChildHeight = previewHeight * width / previewWidth;
			child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
		}
	}

	public void initPreview(int width, int height) {
		handler.post(() -> initPreviewSync(width, height));
	}

	public void initPreviewSync(int width, int height) {
		if (camera == null || cameraParameters == null) return;
		Camera.Parameters parameters = cameraParameters;
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		parameters.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
		setCameraParametersSync(host.adjustPreviewParameters(parameters));
		post(new LayoutRequester(this));
		startPreviewSync();
	}

	public void startPreview() {
		handler.post(new PreviewStarter(this));
	}

	public void startPreviewSync() {
		if (camera != null) {
			camera.startPreview();
			inPreview = true;
		}
	}

	public void stopPreview() {
		stopPreviewSync();
	}

	public void stopPreviewSync() {
		inPreview = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public abstract void takePicture(PictureTransaction xact);

	public boolean isAutoFocusAvailable() {
		return inPreview;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		autoFocusInProgress = false;
		host.onAutoFocus(success, camera);
	}

	public SmoothZoomer zoomTo(int zoomLevel) {
		return new SmoothZoomer(camera, zoomLevel);
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		handler.post(new PreviewCallbackRunnable(this, callback));
	}

	public void setPreviewCallbackSync(Camera.PreviewCallback callback) {
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(callback);
		}
	}

	public void addPreviewCallbackBuffer(byte[] buffer) {
		handler.post(() -> addPreviewCallbackBufferSync(buffer));
	}

	public void addPreviewCallbackBufferSync(byte[] buffer) {
		if (camera != null) {
			camera.addCallbackBuffer(buffer);
		}
	}
}
