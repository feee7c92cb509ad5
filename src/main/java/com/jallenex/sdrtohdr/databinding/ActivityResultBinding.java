/*
 * Gives typed field access to the thirteen child views of the activity_result layout. inflate
 * creates the view tree and hands it to bind; bind can also be called on a tree created elsewhere.
 * bind fetches each child by ID in a fixed order and builds the object only if all of them exist;
 * the first missing one ends the lookup with an exception carrying its resource name.
 */
package com.jallenex.sdrtohdr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallenex.sdrtohdr.R;

/**
 * Binding for activity_result.xml
 */
public final class ActivityResultBinding implements ViewBinding {
    /**
     * bind casts the root passed in to ConstraintLayout, so the layout's root element must be that
     * class.
     */
    private final ConstraintLayout rootView;

    /**
     * Typed as TextView, so the layout may define this clickable element as any TextView subclass,
     * a button included.
     */
    public final TextView btnConvertAnother;
    public final AppCompatButton btnPlayVideo;
    public final AppCompatButton btnShareVideo;
    public final LinearLayout cardResultVideo;
    public final ImageView ivSuccessIcon;
    public final TextView tvHdrBadge;
    public final TextView tvOutputFileDetails;
    public final TextView tvOutputFileName;
    public final TextView tvResultFooter;
    public final TextView tvResultSubtitle;
    public final TextView tvResultTitle;
    public final TextView tvSavedLocation;
    public final VideoView videoPreview;

    /**
     * Only bind calls this, after null-checking every view, so every public field ends up
     * non-null.
     */
    private ActivityResultBinding(ConstraintLayout rootView, TextView btnConvertAnother, AppCompatButton btnPlayVideo,
            AppCompatButton btnShareVideo, LinearLayout cardResultVideo, ImageView ivSuccessIcon, TextView tvHdrBadge,
            TextView tvOutputFileDetails, TextView tvOutputFileName, TextView tvResultFooter,
            TextView tvResultSubtitle, TextView tvResultTitle, TextView tvSavedLocation, VideoView videoPreview) {
        this.rootView = rootView;
        this.btnConvertAnother = btnConvertAnother;
        this.btnPlayVideo = btnPlayVideo;
        this.btnShareVideo = btnShareVideo;
        this.cardResultVideo = cardResultVideo;
        this.ivSuccessIcon = ivSuccessIcon;
        this.tvHdrBadge = tvHdrBadge;
        this.tvOutputFileDetails = tvOutputFileDetails;
        this.tvOutputFileName = tvOutputFileName;
        this.tvResultFooter = tvResultFooter;
        this.tvResultSubtitle = tvResultSubtitle;
        this.tvResultTitle = tvResultTitle;
        this.tvSavedLocation = tvSavedLocation;
        this.videoPreview = videoPreview;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent, so the root's layout attributes have no container to resolve
     * against until the caller attaches it.
     */
    public static ActivityResultBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityResultBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that the returned view is the layout's root rather than parent;
        // it is then added by hand when requested.
        View root = inflater.inflate(R.layout.activity_result, parent, false);
        // A null parent combined with attachToParent true throws NullPointerException here.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityResultBinding bind(View rootView) {
        // Holds the ID of the current lookup so the exception after the block can report which
        // view was absent.
        int id;
        idMissing: {
            id = R.id.btnConvertAnother;
            // The generic lookup casts on assignment, so a view with this ID but an unrelated
            // class throws ClassCastException here.
            TextView btnConvertAnother = ViewBindings.findChildViewById(rootView, id);
            if (btnConvertAnother == null) break idMissing;

            id = R.id.btnPlayVideo;
            AppCompatButton btnPlayVideo = ViewBindings.findChildViewById(rootView, id);
            if (btnPlayVideo == null) break idMissing;

            id = R.id.btnShareVideo;
            AppCompatButton btnShareVideo = ViewBindings.findChildViewById(rootView, id);
            if (btnShareVideo == null) break idMissing;

            id = R.id.cardResultVideo;
            LinearLayout cardResultVideo = ViewBindings.findChildViewById(rootView, id);
            if (cardResultVideo == null) break idMissing;

            id = R.id.ivSuccessIcon;
            ImageView ivSuccessIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivSuccessIcon == null) break idMissing;

            id = R.id.tvHdrBadge;
            TextView tvHdrBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvHdrBadge == null) break idMissing;

            id = R.id.tvOutputFileDetails;
            TextView tvOutputFileDetails = ViewBindings.findChildViewById(rootView, id);
            if (tvOutputFileDetails == null) break idMissing;

            id = R.id.tvOutputFileName;
            TextView tvOutputFileName = ViewBindings.findChildViewById(rootView, id);
            if (tvOutputFileName == null) break idMissing;

            id = R.id.tvResultFooter;
            TextView tvResultFooter = ViewBindings.findChildViewById(rootView, id);
            if (tvResultFooter == null) break idMissing;

            id = R.id.tvResultSubtitle;
            TextView tvResultSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvResultSubtitle == null) break idMissing;

            id = R.id.tvResultTitle;
            TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvResultTitle == null) break idMissing;

            id = R.id.tvSavedLocation;
            TextView tvSavedLocation = ViewBindings.findChildViewById(rootView, id);
            if (tvSavedLocation == null) break idMissing;

            id = R.id.videoPreview;
            // Needs a VideoView at this ID, since that is the type the field exposes.
            VideoView videoPreview = ViewBindings.findChildViewById(rootView, id);
            if (videoPreview == null) break idMissing;

            // All children exist; the root cast here throws ClassCastException if the tree's root
            // is not a ConstraintLayout.
            return new ActivityResultBinding((ConstraintLayout) rootView, btnConvertAnother, btnPlayVideo, btnShareVideo,
                    cardResultVideo, ivSuccessIcon, tvHdrBadge, tvOutputFileDetails, tvOutputFileName, tvResultFooter,
                    tvResultSubtitle, tvResultTitle, tvSavedLocation, videoPreview);
        }

        // Only reached through a break, with id naming the first lookup in the order above that
        // came back null.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
