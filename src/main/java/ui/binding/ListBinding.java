/*
 * Holds typed references to a list screen's root, list, title and toolbar. bind() looks up four
 * ids under the root, and the constructor keeps everything except the subtitle view.
 */
package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.photo.translation.R;

public final class ListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * subtitleText is taken to match bind()'s argument list but is not stored.
   */
  public ListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ListBinding bind(@NonNull View view) {
    // The list is read from R.id.contrast and the title from R.id.menu; each id's view must be of
    // the parameter's type or the generic cast throws.
    return new ListBinding((ConstraintLayout) view, view.findViewById(R.id.contrast),
        view.findViewById(R.id.menu), view.findViewById(R.id.subtitle_text),
        view.findViewById(R.id.toolbar));
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
