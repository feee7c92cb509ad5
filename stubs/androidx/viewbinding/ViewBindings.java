// Stand-in for androidx.viewbinding (not served by any registry here): only the member the
// generated bindings use.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookup helper used by the generated bindings. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** Finds the view with {@code id} among the descendants of {@code rootView}, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
