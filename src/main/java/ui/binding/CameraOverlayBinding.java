/*
 * Holds typed references to the two buttons, camera view and two image views of an overlay layout.
 * bind() looks them up by id under the root and hands them to the constructor, which stores every
 * one of them.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.otaliastudios.cameraview.CameraView;
import com.photo.translation.R;

public final class CameraOverlayBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button buttonLeft;

  @NonNull
  public final Button buttonRight;

  @NonNull
  public final CameraView overlayCameraView;

  @NonNull
  public final ImageView overlayImageView;

  @NonNull
  public final ImageView overlayScreenshot;

  public CameraOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonLeft,
      @NonNull Button buttonRight, @NonNull CameraView overlayCameraView,
      @NonNull ImageView overlayImageView, @NonNull ImageView overlayScreenshot) {
    this.rootView = rootView;
    this.buttonLeft = buttonLeft;
    this.buttonRight = buttonRight;
    // Comes from R.id.camera_view; the field names do not match the ids one to one.
    this.overlayCameraView = overlayCameraView;
    this.overlayImageView = overlayImageView;
    this.overlayScreenshot = overlayScreenshot;
  }

  @NonNull
  public static CameraOverlayBinding bind(@NonNull View view) {
    // The parameter order decides the mapping: button_left, button_right, camera_view, image_view,
    // then overlay_screenshot. Reordering ids here without matching the constructor rebinds views
    // silently whenever the types still fit.
    return new CameraOverlayBinding((ConstraintLayout) view, view.findViewById(R.id.button_left),
        view.findViewById(R.id.button_right), view.findViewById(R.id.camera_view),
        view.findViewById(R.id.image_view), view.findViewById(R.id.overlay_screenshot));
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
