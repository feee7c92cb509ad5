// Stand-in for androidx.viewbinding (not served by any registry here): only the member the
// generated bindings use.
package androidx.viewbinding;

import android.view.View;

/** A generated view binding: the root view of the layout it binds. */
public interface ViewBinding {
    View getRoot();
}
