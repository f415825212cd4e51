/*
 * Binds the GPS status dialog layout: a ScrollView root holding three buttons (close, open
 * settings, refresh), a satellite progress bar, and ten text views for providers, location mode,
 * accuracy, satellites, the overall status and a recommendation. inflate builds the view tree and
 * hands its root to bind, which resolves all fourteen children by id in a fixed order. If any
 * lookup returns null, bind stops there and throws naming that id, so an instance exists only when
 * every view is present. Callers reach the views through the public final fields and show the
 * dialog through getRoot.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

/**
 * Each field is set once in the constructor and never reassigned, so its reference stays tied to
 * the tree this instance was bound from. Binding the same root again gives a new instance that
 * refers to the same views.
 */
public final class DialogGpsStatusBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnOpenSettings;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final ProgressBar progressSatellites;

  @NonNull
  public final TextView tvAccuracy;

  @NonNull
  public final TextView tvGpsProvider;

  @NonNull
  public final TextView tvHorizontalAccuracy;

  @NonNull
  public final TextView tvLocationMode;

  @NonNull
  public final TextView tvNetworkProvider;

  @NonNull
  public final TextView tvOverallStatus;

  @NonNull
  public final TextView tvRecommendation;

  @NonNull
  public final TextView tvSatelliteQuality;

  @NonNull
  public final TextView tvSatellites;

  @NonNull
  public final TextView tvVerticalAccuracy;

  /**
   * Private, so bind is the only way to build one, and bind passes only non-null views. The
   * parameter order follows the field order and the argument order used in bind.
   */
  private DialogGpsStatusBinding(@NonNull ScrollView rootView, @NonNull Button btnClose,
      @NonNull Button btnOpenSettings, @NonNull Button btnRefresh,
      @NonNull ProgressBar progressSatellites, @NonNull TextView tvAccuracy,
      @NonNull TextView tvGpsProvider, @NonNull TextView tvHorizontalAccuracy,
      @NonNull TextView tvLocationMode, @NonNull TextView tvNetworkProvider,
      @NonNull TextView tvOverallStatus, @NonNull TextView tvRecommendation,
      @NonNull TextView tvSatelliteQuality, @NonNull TextView tvSatellites,
      @NonNull TextView tvVerticalAccuracy) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnOpenSettings = btnOpenSettings;
    this.btnRefresh = btnRefresh;
    this.progressSatellites = progressSatellites;
    this.tvAccuracy = tvAccuracy;
    this.tvGpsProvider = tvGpsProvider;
    this.tvHorizontalAccuracy = tvHorizontalAccuracy;
    this.tvLocationMode = tvLocationMode;
    this.tvNetworkProvider = tvNetworkProvider;
    this.tvOverallStatus = tvOverallStatus;
    this.tvRecommendation = tvRecommendation;
    this.tvSatelliteQuality = tvSatelliteQuality;
    this.tvSatellites = tvSatellites;
    this.tvVerticalAccuracy = tvVerticalAccuracy;
  }

  /**
   * Returns the ScrollView type rather than a plain View, so callers can use scroll methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGpsStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGpsStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that the root gets matching layout parameters. Attaching is
    // done below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_gps_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGpsStatusBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // Lookups run in the listed order and stop at the first null. For example, if btn_refresh is
    // missing, btn_close and btn_open_settings are found, id is left as btn_refresh, and the
    // remaining eleven ids are never searched.
    missingId: {
      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_open_settings;
      Button btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSettings == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.progress_satellites;
      ProgressBar progressSatellites = ViewBindings.findChildViewById(rootView, id);
      if (progressSatellites == null) {
        break missingId;
      }

      id = R.id.tv_accuracy;
      TextView tvAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvAccuracy == null) {
        break missingId;
      }

      id = R.id.tv_gps_provider;
      TextView tvGpsProvider = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsProvider == null) {
        break missingId;
      }

      id = R.id.tv_horizontal_accuracy;
      TextView tvHorizontalAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvHorizontalAccuracy == null) {
        break missingId;
      }

      id = R.id.tv_location_mode;
      TextView tvLocationMode = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationMode == null) {
        break missingId;
      }

      id = R.id.tv_network_provider;
      TextView tvNetworkProvider = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkProvider == null) {
        break missingId;
      }

      id = R.id.tv_overall_status;
      TextView tvOverallStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOverallStatus == null) {
        break missingId;
      }

      id = R.id.tv_recommendation;
      TextView tvRecommendation = ViewBindings.findChildViewById(rootView, id);
      if (tvRecommendation == null) {
        break missingId;
      }

      id = R.id.tv_satellite_quality;
      TextView tvSatelliteQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvSatelliteQuality == null) {
        break missingId;
      }

      id = R.id.tv_satellites;
      TextView tvSatellites = ViewBindings.findChildViewById(rootView, id);
      if (tvSatellites == null) {
        break missingId;
      }

      id = R.id.tv_vertical_accuracy;
      TextView tvVerticalAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvVerticalAccuracy == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; the cast needs the layout root to be a
      // ScrollView.
      return new DialogGpsStatusBinding((ScrollView) rootView, btnClose, btnOpenSettings, btnRefresh,
          progressSatellites, tvAccuracy, tvGpsProvider, tvHorizontalAccuracy, tvLocationMode,
          tvNetworkProvider, tvOverallStatus, tvRecommendation, tvSatelliteQuality, tvSatellites,
          tvVerticalAccuracy);
    }
    // Only one missing id is reported per failure, so adding it back may reveal the next missing
    // view on the following bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
