package io.gallero.sdk.ui.camera

import android.app.Application

/** Application that gives CameraX its config, as an app does (there is no manifest merge here). */
class CameraXTestApp : Application(), GalleroCameraXConfigProvider
