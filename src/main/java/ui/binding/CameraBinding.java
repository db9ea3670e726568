/*
 * Holds typed references to the views of the camera screen layout. bind() finds each view by id
 * under the given root and passes them to the constructor in parameter order, and the constructor
 * stores all of them except the bottom bar. Callers reach the views through the public final
 * fields and get the root back from getRoot(). The ids must exist in the inflated layout with
 * matching view types, or bind() fails.
 */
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

  /**
   * Despite its name this is the CameraView itself, bound from R.id.preview_container.
   */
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
   * The bottom bar is accepted but not stored.
   */
  public CameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull CaptureButton btnControl,
      @NonNull LinearLayout failToast, @NonNull TextView tvSourceLanguage,
      @NonNull AppCompatImageView ivFinish, @NonNull AppCompatImageButton ivExchange,
      @NonNull PhotoView ivPreview, @NonNull AppCompatImageButton ivSelectImage,
      @NonNull ConstraintLayout languageSelector, @NonNull PhotoView overlay,
      @NonNull CameraView previewContainer, @NonNull LottieAnimationView progress,
      @NonNull AntiShakeCheckBox torchSelector, @NonNull TextView tvTargetLanguage,
      @NonNull TextView failToastText) {
    this.rootView = rootView;
    this.btnControl = btnControl;
    this.failToast = failToast;
    this.tvSourceLanguage = tvSourceLanguage;
    this.ivFinish = ivFinish;
    this.ivExchange = ivExchange;
    this.ivPreview = ivPreview;
    this.ivSelectImage = ivSelectImage;
    this.languageSelector = languageSelector;
    // The two PhotoView arguments share a type, so swapping them still compiles but binds the
    // wrong views.
    this.overlay = overlay;
    this.previewContainer = previewContainer;
    this.progress = progress;
    this.torchSelector = torchSelector;
    this.tvTargetLanguage = tvTargetLanguage;
    this.failToastText = failToastText;
  }

  /**
   * Looks up the views of fragment_camera by id, in the constructor's order.
   */
  @NonNull
  public static CameraBinding bind(@NonNull View view) {
    // The root must be a ConstraintLayout or the cast throws. Each generic findViewById result is
    // cast to the matching parameter type, so a view of the wrong class throws ClassCastException
    // here. A missing id passes null, because @NonNull is not checked at runtime.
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
    // Returns the ConstraintLayout that bind() received, not a copy.
    return rootView;
  }
}
