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

/**
 * Holds the views of the text editor screen; every field is non-null and set once in the
 * constructor.
 */
public final class TextEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton contrastEdit;

  @NonNull
  public final ContentLoadingProgressBar loadingProgressBar;

  @NonNull
  public final AppCompatImageButton sourceCopy;

  @NonNull
  public final AppCompatEditText sourceEdit;

  @NonNull
  public final AppCompatImageButton targetCopy;

  @NonNull
  public final TextView targetText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only eight of the sixteen arguments are kept; the containers, scroll views, subtitle,
   * category, footer and plain view are accepted but dropped, so callers still have to supply all
   * of them in this order.
   */
  public TextEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout left_view_container, @NonNull AppCompatImageButton close_button,
      @NonNull ConstraintLayout right_view_container, @NonNull ContentLoadingProgressBar progress_bar,
      @NonNull AppCompatImageButton menu_button, @NonNull AppCompatEditText input_text,
      @NonNull MaxHeightScrollView maxheightscrollview_input, @NonNull AppCompatImageButton clear_button,
      @NonNull ScrollView scrollview, @NonNull TextView textview, @NonNull TextView category_text,
      @NonNull TextView subtitle_text, @NonNull TextView texteditor_footer, @NonNull MaterialToolbar toolbar,
      @NonNull View view) {
    this.rootView = rootView;
    this.contrastEdit = close_button;
    this.loadingProgressBar = progress_bar;
    this.sourceCopy = menu_button;
    this.sourceEdit = input_text;
    this.targetCopy = clear_button;
    // The target text field is filled from the argument named textview, not from subtitle_text or
    // category_text.
    this.targetText = textview;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
