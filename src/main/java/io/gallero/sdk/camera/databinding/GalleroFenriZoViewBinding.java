/*
 * Holds typed references to the views of a layout whose FrameLayout root contains an error hint
 * text and an image view. inflate builds the layout unattached, adds it to the parent itself when
 * asked, and passes the root to bind. bind looks up each required child by id and either returns a
 * binding or throws, naming the first missing id.
 */
package io.gallero.sdk.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.gallero.sdk.camera.R;

public final class GalleroFenriZoViewBinding implements ViewBinding {
  public final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView errorHint;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout fenriZoRoot;

  public GalleroFenriZoViewBinding(FrameLayout rootView,
      AppCompatTextView errorHint, ImageView imageView,
      FrameLayout fenriZoRoot) {
    this.rootView = rootView;
    this.errorHint = errorHint;
    this.imageView = imageView;
    this.fenriZoRoot = fenriZoRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleroFenriZoViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleroFenriZoViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than the parent, and bind needs
    // that root for its cast and lookups.
    View root = inflater.inflate(R.layout.gallero_mock_camera_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleroFenriZoViewBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of the labelled block while id still holds the missing view's
    // id, which the code after the block turns into a resource name for the exception.
    missingId: {
      id = R.id.error_hint;
      AppCompatTextView errorHint = ViewBindings.findChildViewById(rootView, id);
      if (errorHint == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root doubles as fenriZoRoot, so both fields refer to the same FrameLayout.
      FrameLayout fenriZoRoot = (FrameLayout) rootView;

      return new GalleroFenriZoViewBinding((FrameLayout) rootView, errorHint, imageView,
          fenriZoRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
