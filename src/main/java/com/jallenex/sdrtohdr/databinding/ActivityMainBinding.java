/*
 * Holds typed references to the views of the activity_main layout, so callers reach them as fields
 * instead of looking each one up by ID. Callers either go through one of the inflate methods,
 * which both end in bind, or pass an already inflated view tree straight to bind. bind looks up
 * all twenty-two child views in a fixed order and builds an instance only when every one is found;
 * otherwise it throws, naming the first ID it could not find. An instance holds no other state,
 * and its references never change after construction.
 */
package com.jallenex.sdrtohdr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallenex.sdrtohdr.CosmicStarfieldView;
import com.jallenex.sdrtohdr.R;

/**
 * Binding for activity_main.xml
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Top view of the layout; bind casts the given root to FrameLayout, so the layout's root
     * element must be one.
     */
    private final FrameLayout rootView;

    /**
     * Each public view field is assigned once in the constructor, and because bind is the only
     * caller, every field is non-null.
     */
    public final AppCompatButton btnConvert;
    public final AppCompatButton btnSelectVideo;
    public final LinearLayout cardMode;
    public final LinearLayout cardVideoInput;
    public final LinearLayout layoutProgress;
    public final ProgressBar progressBar;
    public final AppCompatRadioButton rbDolbyVision;
    public final AppCompatRadioButton rbDolbyVision81;
    public final AppCompatRadioButton rbHdr;
    public final AppCompatRadioButton rbHdr10Plus;
    public final LinearLayout rgMode;
    public final CosmicStarfieldView starfieldView;
    public final TextView tvAppSubtitle;
    public final TextView tvAppTitle;
    public final TextView tvCosmicBadge;
    public final TextView tvFooter;
    public final TextView tvModeDesc;
    public final TextView tvModeHeader;
    public final TextView tvProgressStatus;
    public final TextView tvSubscriptionBadge;
    public final TextView tvVideoInfo;
    public final TextView tvVideoName;

    /**
     * Private, so instances come only from bind, which has already null-checked every argument it
     * passes here.
     */
    private ActivityMainBinding(FrameLayout rootView, AppCompatButton btnConvert, AppCompatButton btnSelectVideo,
            LinearLayout cardMode, LinearLayout cardVideoInput, LinearLayout layoutProgress,
            ProgressBar progressBar, AppCompatRadioButton rbDolbyVision, AppCompatRadioButton rbDolbyVision81,
            AppCompatRadioButton rbHdr, AppCompatRadioButton rbHdr10Plus, LinearLayout rgMode,
            CosmicStarfieldView starfieldView, TextView tvAppSubtitle, TextView tvAppTitle, TextView tvCosmicBadge,
            TextView tvFooter, TextView tvModeDesc, TextView tvModeHeader, TextView tvProgressStatus,
            TextView tvSubscriptionBadge, TextView tvVideoInfo, TextView tvVideoName) {
        this.rootView = rootView;
        this.btnConvert = btnConvert;
        this.btnSelectVideo = btnSelectVideo;
        this.cardMode = cardMode;
        this.cardVideoInput = cardVideoInput;
        this.layoutProgress = layoutProgress;
        this.progressBar = progressBar;
        this.rbDolbyVision = rbDolbyVision;
        this.rbDolbyVision81 = rbDolbyVision81;
        this.rbHdr = rbHdr;
        this.rbHdr10Plus = rbHdr10Plus;
        this.rgMode = rgMode;
        this.starfieldView = starfieldView;
        this.tvAppSubtitle = tvAppSubtitle;
        this.tvAppTitle = tvAppTitle;
        this.tvCosmicBadge = tvCosmicBadge;
        this.tvFooter = tvFooter;
        this.tvModeDesc = tvModeDesc;
        this.tvModeHeader = tvModeHeader;
        this.tvProgressStatus = tvProgressStatus;
        this.tvSubscriptionBadge = tvSubscriptionBadge;
        this.tvVideoInfo = tvVideoInfo;
        this.tvVideoName = tvVideoName;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflater has no container to build the root's layout parameters from, so
     * the caller must attach and size the root itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so that inflate returns the inflated root, not the
        // parent, because bind needs the root; passing parent still lets the root's layout
        // parameters be built from it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // parent must be non-null whenever attachToParent is true, or this call throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Accepts any view tree that carries the expected IDs, such as one inflated elsewhere or by a
     * fragment.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Set before each lookup, so when the block is left early it still holds the ID that
        // failed, for the message below.
        int id;
        // Each break skips the return and lands on the throw; the block can only finish normally
        // through its return.
        idMissing: {
            id = R.id.btnConvert;
            // findChildViewById is generic, so the cast to the local's declared type happens on
            // assignment; a view with this ID but another class fails with ClassCastException
            // instead of the missing-view error.
            AppCompatButton btnConvert = ViewBindings.findChildViewById(rootView, id);
            if (btnConvert == null) break idMissing;

            id = R.id.btnSelectVideo;
            AppCompatButton btnSelectVideo = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectVideo == null) break idMissing;

            id = R.id.cardMode;
            LinearLayout cardMode = ViewBindings.findChildViewById(rootView, id);
            if (cardMode == null) break idMissing;

            id = R.id.cardVideoInput;
            LinearLayout cardVideoInput = ViewBindings.findChildViewById(rootView, id);
            if (cardVideoInput == null) break idMissing;

            id = R.id.layoutProgress;
            LinearLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
            if (layoutProgress == null) break idMissing;

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break idMissing;

            id = R.id.rbDolbyVision;
            AppCompatRadioButton rbDolbyVision = ViewBindings.findChildViewById(rootView, id);
            if (rbDolbyVision == null) break idMissing;

            id = R.id.rbDolbyVision81;
            AppCompatRadioButton rbDolbyVision81 = ViewBindings.findChildViewById(rootView, id);
            if (rbDolbyVision81 == null) break idMissing;

            id = R.id.rbHdr;
            AppCompatRadioButton rbHdr = ViewBindings.findChildViewById(rootView, id);
            if (rbHdr == null) break idMissing;

            id = R.id.rbHdr10Plus;
            AppCompatRadioButton rbHdr10Plus = ViewBindings.findChildViewById(rootView, id);
            if (rbHdr10Plus == null) break idMissing;

            id = R.id.rgMode;
            LinearLayout rgMode = ViewBindings.findChildViewById(rootView, id);
            if (rgMode == null) break idMissing;

            // The layout must hold the custom starfield view class at this ID, not just any View.
            id = R.id.starfieldView;
            CosmicStarfieldView starfieldView = ViewBindings.findChildViewById(rootView, id);
            if (starfieldView == null) break idMissing;

            id = R.id.tvAppSubtitle;
            TextView tvAppSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvAppSubtitle == null) break idMissing;

            id = R.id.tvAppTitle;
            TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvAppTitle == null) break idMissing;

            id = R.id.tvCosmicBadge;
            TextView tvCosmicBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvCosmicBadge == null) break idMissing;

            id = R.id.tvFooter;
            TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
            if (tvFooter == null) break idMissing;

            id = R.id.tvModeDesc;
            TextView tvModeDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvModeDesc == null) break idMissing;

            id = R.id.tvModeHeader;
            TextView tvModeHeader = ViewBindings.findChildViewById(rootView, id);
            if (tvModeHeader == null) break idMissing;

            id = R.id.tvProgressStatus;
            TextView tvProgressStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvProgressStatus == null) break idMissing;

            id = R.id.tvSubscriptionBadge;
            TextView tvSubscriptionBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvSubscriptionBadge == null) break idMissing;

            id = R.id.tvVideoInfo;
            TextView tvVideoInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoInfo == null) break idMissing;

            id = R.id.tvVideoName;
            TextView tvVideoName = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoName == null) break idMissing;

            // Reached only after all twenty-two lookups succeed; the root cast runs last, so a
            // wrong root type shows up only after every child was found.
            return new ActivityMainBinding((FrameLayout) rootView, btnConvert, btnSelectVideo, cardMode, cardVideoInput,
                    layoutProgress, progressBar, rbDolbyVision, rbDolbyVision81, rbHdr, rbHdr10Plus, rgMode,
                    starfieldView, tvAppSubtitle, tvAppTitle, tvCosmicBadge, tvFooter, tvModeDesc, tvModeHeader,
                    tvProgressStatus, tvSubscriptionBadge, tvVideoInfo, tvVideoName);
        }

        // getResourceName yields a package-qualified name, so a missing btnConvert produces a
        // message ending in the form package:id/btnConvert.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
