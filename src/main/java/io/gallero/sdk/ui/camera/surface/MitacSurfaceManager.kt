package io.gallero.sdk.ui.camera.surface

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.camera2.adapter.CameraSurfaceAdapter
import androidx.camera.core.impl.CameraDeviceSurfaceManager

/**
 * Surface manager for the Mitac Kiron RC9855W and RC9955W (see GalleroCameraXConfigProvider).
 * CameraX's CameraSurfaceAdapter is final, so this one delegates to it.
 */
@SuppressLint("RestrictedApi")
class MitacSurfaceManager(context: Context, cameraManager: Any?, availableCameraIds: Set<String>) :
    CameraDeviceSurfaceManager by CameraSurfaceAdapter(context, cameraManager, availableCameraIds)
