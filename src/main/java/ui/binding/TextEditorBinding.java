/*
 * Holds typed references to the text editor screen: the source edit field, the translated text,
 * copy buttons, a contrast-edit button, a loading bar and the toolbar. This class has no bind()
 * method, so callers must look up all sixteen views themselves and pass them to the constructor in
 * parameter order, and only eight are kept.
 */
package ui.binding;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.cylerex.translate.base.view.MaxHeightScrollView;

public final class TextEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton contrastEdit;

  /**
   * A ContentLoadingProgressBar, so show and hide requests are smoothed by its own minimum delay
   * and display times.
   */
  @NonNull
  public final ContentLoadingProgressBar loadingProgressBar;

  @NonNull
  public final AppCompatImageButton sourceCopy;

  /**
   * Editable source text; the translation is shown separately in the read-only targetText.
   */
  @NonNull
  public final AppCompatEditText sourceEdit;

  @NonNull
  public final AppCompatImageButton targetCopy;

  @NonNull
  public final TextView targetText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only eight of the sixteen arguments are kept; the containers, scroll views, hint, language
   * labels and divider are accepted but dropped, so callers still have to supply all of them in
   * this order.
   */
  public TextEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout shadeView, @NonNull AppCompatImageButton contrastEdit,
      @NonNull ConstraintLayout topHeadLayout, @NonNull ContentLoadingProgressBar loadingProgressBar,
      @NonNull AppCompatImageButton sourceCopy, @NonNull AppCompatEditText sourceEdit,
      @NonNull MaxHeightScrollView sourceEditContainer, @NonNull AppCompatImageButton targetCopy,
      @NonNull ScrollView targetScrollView, @NonNull TextView targetText, @NonNull TextView editHint,
      @NonNull TextView targetLangTextView, @NonNull TextView sourceLangTextView, @NonNull MaterialToolbar toolbar,
      @NonNull View divider) {
    this.rootView = rootView;
    this.contrastEdit = contrastEdit;
    this.loadingProgressBar = loadingProgressBar;
    this.sourceCopy = sourceCopy;
    this.sourceEdit = sourceEdit;
    this.targetCopy = targetCopy;
    this.targetText = targetText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the root passed to the constructor.
    return rootView;
  }

}
