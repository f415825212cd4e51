/*
 * Binds the home screen layout, a RelativeLayout root with fourteen required child views: five
 * containers, two image buttons and seven text views. Both inflate overloads lead to bind, which
 * looks up each view by ID inside nested null checks, so each lookup runs only after all earlier
 * ones have succeeded. The first missing view stops the chain, and control reaches one shared
 * throw whose message names the ID stored just before the failed lookup. A binding is constructed
 * only when all fourteen views are present, so callers can use every field without null checks.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

/**
 * ViewBinding для {@link R.layout#fragment_home}.
 */
public final class FragmentHomeBinding implements ViewBinding {

    /**
     * Root held for getRoot; bind casts the view it receives to RelativeLayout, so a different
     * root type fails with ClassCastException.
     */
    private final RelativeLayout rootView;

    public final LinearLayout bottomButtons;
    public final ImageButton btnImageAdd;
    public final ImageButton btnImageNavigate;
    /**
     * Declared as FrameLayout, so the view with ID map_container must be a FrameLayout, or the
     * typed assignment in bind fails with ClassCastException.
     */
    public final FrameLayout mapContainer;
    public final LinearLayout mapControlsContainer;
    public final LinearLayout mapTitleContainer;
    public final LinearLayout topPanel;
    public final TextView tvGpsStatus;
    public final TextView tvMapMode;
    /**
     * The three mode TextViews are bound separately and each is required, so removing any one of
     * them from the layout makes bind throw.
     */
    public final TextView tvModeOff;
    public final TextView tvModeOffline;
    public final TextView tvModeOnline;
    public final TextView tvOsmUrl;
    public final TextView tvTrackStatus;

    /**
     * Private; only bind calls it, passing the fourteen views by position in field order.
     */
    private FragmentHomeBinding(RelativeLayout rootView,
                                 LinearLayout bottomButtons,
                                 ImageButton btnImageAdd,
                                 ImageButton btnImageNavigate,
                                 FrameLayout mapContainer,
                                 LinearLayout mapControlsContainer,
                                 LinearLayout mapTitleContainer,
                                 LinearLayout topPanel,
                                 TextView tvGpsStatus,
                                 TextView tvMapMode,
                                 TextView tvModeOff,
                                 TextView tvModeOffline,
                                 TextView tvModeOnline,
                                 TextView tvOsmUrl,
                                 TextView tvTrackStatus) {
        this.rootView = rootView;
        this.bottomButtons = bottomButtons;
        this.btnImageAdd = btnImageAdd;
        this.btnImageNavigate = btnImageNavigate;
        this.mapContainer = mapContainer;
        this.mapControlsContainer = mapControlsContainer;
        this.mapTitleContainer = mapTitleContainer;
        this.topPanel = topPanel;
        this.tvGpsStatus = tvGpsStatus;
        this.tvMapMode = tvMapMode;
        this.tvModeOff = tvModeOff;
        this.tvModeOffline = tvModeOffline;
        this.tvModeOnline = tvModeOnline;
        this.tvOsmUrl = tvOsmUrl;
        this.tvTrackStatus = tvTrackStatus;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        // Gives a detached tree with no layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Inflates with attachToRoot false, so the parent only provides layout params and the
        // addView below attaches the view once; if attachToParent is true, parent must be
        // non-null.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // id хранит последний проверяемый R.id для сообщения об ошибке.
        int id;

        // id is updated before every lookup, so when a check fails it still holds that lookup's
        // ID.
        id = R.id.bottom_buttons;
        LinearLayout bottomButtons = ViewBindings.findChildViewById(rootView, R.id.bottom_buttons);

        // Each nested if guards all later lookups; the views found before a failure are dropped
        // when the exception is thrown.
        if (bottomButtons != null) {
            id = R.id.btn_image_add;
            ImageButton btnImageAdd = ViewBindings.findChildViewById(rootView, R.id.btn_image_add);

            if (btnImageAdd != null) {
                id = R.id.btn_image_navigate;
                ImageButton btnImageNavigate = ViewBindings.findChildViewById(rootView, R.id.btn_image_navigate);

                if (btnImageNavigate != null) {
                    id = R.id.map_container;
                    FrameLayout mapContainer = ViewBindings.findChildViewById(rootView, R.id.map_container);

                    if (mapContainer != null) {
                        id = R.id.map_controls_container;
                        LinearLayout mapControlsContainer = ViewBindings.findChildViewById(rootView, R.id.map_controls_container);

                        if (mapControlsContainer != null) {
                            id = R.id.map_title_container;
                            LinearLayout mapTitleContainer = ViewBindings.findChildViewById(rootView, R.id.map_title_container);

                            if (mapTitleContainer != null) {
                                id = R.id.top_panel;
                                LinearLayout topPanel = ViewBindings.findChildViewById(rootView, R.id.top_panel);

                                // Example: with top_panel absent, the six earlier checks pass, id
                                // is set to R.id.top_panel, its lookup returns null, and the seven
                                // TextView lookups below are skipped.
                                if (topPanel != null) {
                                    id = R.id.tv_gps_status;
                                    TextView tvGpsStatus = ViewBindings.findChildViewById(rootView, R.id.tv_gps_status);

                                    if (tvGpsStatus != null) {
                                        id = R.id.tv_map_mode;
                                        TextView tvMapMode = ViewBindings.findChildViewById(rootView, R.id.tv_map_mode);

                                        if (tvMapMode != null) {
                                            id = R.id.tv_mode_off;
                                            TextView tvModeOff = ViewBindings.findChildViewById(rootView, R.id.tv_mode_off);

                                            if (tvModeOff != null) {
                                                id = R.id.tv_mode_offline;
                                                TextView tvModeOffline = ViewBindings.findChildViewById(rootView, R.id.tv_mode_offline);

                                                if (tvModeOffline != null) {
                                                    id = R.id.tv_mode_online;
                                                    TextView tvModeOnline = ViewBindings.findChildViewById(rootView, R.id.tv_mode_online);

                                                    if (tvModeOnline != null) {
                                                        id = R.id.tv_osm_url;
                                                        TextView tvOsmUrl = ViewBindings.findChildViewById(rootView, R.id.tv_osm_url);

                                                        if (tvOsmUrl != null) {
                                                            id = R.id.tv_track_status;
                                                            TextView tvTrackStatus = ViewBindings.findChildViewById(rootView, R.id.tv_track_status);

                                                            // Last check in the chain; only on this path is the
                                                            // constructor reached.
                                                            if (tvTrackStatus != null) {
                                                                // The root is cast only here, after all lookups, so
                                                                // a wrong root type surfaces as ClassCastException
                                                                // only once every ID check has passed.
                                                                return new FragmentHomeBinding(
                                                                        (RelativeLayout) rootView,
                                                                        bottomButtons, btnImageAdd, btnImageNavigate,
                                                                        mapContainer, mapControlsContainer,
                                                                        mapTitleContainer, topPanel,
                                                                        tvGpsStatus, tvMapMode,
                                                                        tvModeOff, tvModeOffline,
                                                                        tvModeOnline, tvOsmUrl, tvTrackStatus);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // getResourceName turns the stored numeric ID, e.g. that of tv_track_status, into its name
        // for a readable message.
        String viewId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + viewId);
    }
}
