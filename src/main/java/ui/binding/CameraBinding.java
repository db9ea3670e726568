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
import com.photo.translation.R;
import uk.co.senab.photoview.PhotoView;
import com.otaliastudios.cameraview.CameraView;

/**
 * Holds the views of the camera screen; every stored field is non-null and assigned only in the
 * constructor.
 */
public final class CameraBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final CaptureButton btnControl;

  @NonNull
  public final LinearLayout failToast;

  @NonNull
  public final TextView tvSourceLanguage;

  @NonNull
  public final AppCompatImageView ivFinish;

  @NonNull
  public final AppCompatImageButton ivExchange;

  @NonNull
  public final PhotoView ivPreview;

  @NonNull
  public final AppCompatImageButton ivSelectImage;

  @NonNull
  public final ConstraintLayout languageSelector;

  @NonNull
  public final PhotoView overlay;

  @NonNull
  public final CameraView previewContainer;

  @NonNull
  public final LottieAnimationView progress;

  @NonNull
  public final AntiShakeCheckBox torchSelector;

  @NonNull
  public final TextView tvTargetLanguage;

  @NonNull
  public final TextView failToastText;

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
    this.btnControl = capture_button;
    this.failToast = bootom_layout;
    // The source language label is whatever view is passed as textview.
    this.tvSourceLanguage = textview;
    this.ivFinish = imageview;
    // The exchange button is bound from scan_button, and languageSelector below from scan_view, so
    // the field names do not match the argument names.
    this.ivExchange = scan_button;
    this.ivPreview = photoview;
    this.ivSelectImage = album_button;
    this.languageSelector = scan_view;
    // The overlay is the second PhotoView argument, zoom_image_view; swapping the two PhotoView
    // arguments still compiles but binds the wrong views.
    this.overlay = zoom_image_view;
    this.previewContainer = camera_view;
    this.progress = lottie_view;
    this.torchSelector = check_box;
    // The target language label comes from img_set_text.
    this.tvTargetLanguage = img_set_text;
    this.failToastText = camera_bottom_text;
  }

  /**
   * Looks up the views of fragment_camera by id, in the constructor's order.
   */
  @NonNull
  public static CameraBinding bind(@NonNull View view) {
    return new CameraBinding((ConstraintLayout) view, view.findViewById(R.id.bottom_bar),
        view.findViewById(R.id.btn_control), view.findViewById(R.id.fail_toast),
        view.findViewById(R.id.tv_source_language), view.findViewById(R.id.iv_finish),
        view.findViewById(R.id.iv_exchange), view.findViewById(R.id.iv_preview),
        view.findViewById(R.id.iv_select_image), view.findViewById(R.id.language_selector),
        view.findViewById(R.id.overlay), view.findViewById(R.id.preview_container),
        view.findViewById(R.id.progress), view.findViewById(R.id.torch_selector),
        view.findViewById(R.id.tv_target_language), view.findViewById(R.id.fail_toast_text));
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
