/*
 * Binds the six child views of the dialog_activation layout to typed fields. Inflation goes
 * through inflate, which always finishes in bind; bind requires every child ID to be present and
 * throws with the first missing resource name otherwise. Instances are immutable holders of these
 * views and the root.
 */
package com.jallenex.sdrtohdr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallenex.sdrtohdr.R;

/**
 * Binding for dialog_activation.xml
 */
public final class DialogActivationBinding implements ViewBinding {
    /**
     * Root of the dialog layout; bind casts the given root to LinearLayout, so that class is
     * required.
     */
    private final LinearLayout rootView;

    public final AppCompatButton btnBuyWhatsApp;
    public final AppCompatButton btnSubmitToken;
    public final EditText etTokenInput;
    public final TextView tvDialogSubtitle;
    public final TextView tvDialogTitle;
    public final TextView tvErrorMessage;

    /**
     * Private; bind is the only caller and has checked every view for null before calling it.
     */
    private DialogActivationBinding(LinearLayout rootView, AppCompatButton btnBuyWhatsApp, AppCompatButton btnSubmitToken,
            EditText etTokenInput, TextView tvDialogSubtitle, TextView tvDialogTitle, TextView tvErrorMessage) {
        this.rootView = rootView;
        this.btnBuyWhatsApp = btnBuyWhatsApp;
        this.btnSubmitToken = btnSubmitToken;
        this.etTokenInput = etTokenInput;
        this.tvDialogSubtitle = tvDialogSubtitle;
        this.tvDialogTitle = tvDialogTitle;
        this.tvErrorMessage = tvErrorMessage;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogActivationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates unattached so the root, not parent, comes back; attaching, when asked for, is done
     * by hand and needs a non-null parent.
     */
    public static DialogActivationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_activation, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static DialogActivationBinding bind(View rootView) {
        // Tracks the ID being looked up so the error can name the one that failed.
        int id;
        idMissing: {
            // Each lookup casts to its local's type on assignment, so a view of the wrong class
            // throws ClassCastException rather than reaching the missing-view error.
            id = R.id.btnBuyWhatsApp;
            AppCompatButton btnBuyWhatsApp = ViewBindings.findChildViewById(rootView, id);
            if (btnBuyWhatsApp == null) break idMissing;

            id = R.id.btnSubmitToken;
            AppCompatButton btnSubmitToken = ViewBindings.findChildViewById(rootView, id);
            if (btnSubmitToken == null) break idMissing;

            id = R.id.etTokenInput;
            EditText etTokenInput = ViewBindings.findChildViewById(rootView, id);
            if (etTokenInput == null) break idMissing;

            id = R.id.tvDialogSubtitle;
            TextView tvDialogSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvDialogSubtitle == null) break idMissing;

            id = R.id.tvDialogTitle;
            TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvDialogTitle == null) break idMissing;

            id = R.id.tvErrorMessage;
            TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
            if (tvErrorMessage == null) break idMissing;

            // Reached only when all six views were found; the root cast runs only at this point.
            return new DialogActivationBinding((LinearLayout) rootView, btnBuyWhatsApp, btnSubmitToken, etTokenInput,
                    tvDialogSubtitle, tvDialogTitle, tvErrorMessage);
        }

        // The resource name of the missing ID goes into the message, in the form package:id/name.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
