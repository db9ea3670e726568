package ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cylerex.translate.base.view.AntiShakeCheckBox;
import com.cylerex.translate.base.view.CaptureButton;
import com.cylerex.translate.base.view.photoview.PhotoView;
import com.cylerex.translate.camera.view.CameraView;

/**
 * Holds the views of the camera screen; every stored field is non-null and assigned only in the
 * constructor.
 */
public final class CameraBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final CaptureButton captureButton;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final AppCompatImageButton switchButton;

  @NonNull
  public final PhotoView photoView;

  @NonNull
  public final AppCompatImageButton galleryButton;

  @NonNull
  public final ConstraintLayout previewLayout;

  @NonNull
  public final PhotoView thumbnailView;

  @NonNull
  public final CameraView camera;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final AntiShakeCheckBox checkBox;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextView camerabottomtext;

  /**
   * Two of the arguments, bootomlayout and bootom_layout, are spelled alike but typed differently;
   * only the LinearLayout one is kept, as bottomLayout, so swapping them will not compile.
   */
  public CameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bootomlayout, @NonNull CaptureButton capture_button,
      @NonNull LinearLayout bootom_layout, @NonNull TextView textview,
      @NonNull AppCompatImageView imageview, @NonNull AppCompatImageButton scan_button,
      @NonNull PhotoView photoview, @NonNull AppCompatImageButton album_button,
      @NonNull ConstraintLayout scan_view, @NonNull PhotoView zoom_image_view,
      @NonNull CameraView camera_view, @NonNull LottieAnimationView lottie_view,
      @NonNull AntiShakeCheckBox check_box, @NonNull TextView img_set_text,
      @NonNull TextView camera_bottom_text) {
    this.rootView = rootView;
    this.captureButton = capture_button;
    this.bottomLayout = bootom_layout;
    // The status text is whatever view is passed as textview.
    this.statusText = textview;
    this.imageView = imageview;
    // The switch button is bound from scan_button, and previewLayout below from scan_view, so the
    // field names do not match the argument names.
    this.switchButton = scan_button;
    this.photoView = photoview;
    this.galleryButton = album_button;
    this.previewLayout = scan_view;
    // The thumbnail is the second PhotoView argument, zoom_image_view; swapping the two PhotoView
    // arguments still compiles but binds the wrong views.
    this.thumbnailView = zoom_image_view;
    this.camera = camera_view;
    this.animationView = lottie_view;
    this.checkBox = check_box;
    // The hint text comes from img_set_text.
    this.hintText = img_set_text;
    this.camerabottomtext = camera_bottom_text;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
