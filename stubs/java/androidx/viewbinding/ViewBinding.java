// Stand-in for androidx.viewbinding.ViewBinding (the view binding runtime, not served as a package
// here): the one interface the binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
