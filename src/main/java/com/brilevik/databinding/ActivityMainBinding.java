/*
 * Binds the main activity layout to typed fields for the settings button, the fragment container,
 * the title image and the GPS status text. inflate turns the layout into a view tree and hands its
 * root to bind, which finds the four views in a fixed order and builds the instance. If one is
 * absent, bind throws naming it, and the views after it are not looked up. getRoot returns the
 * LinearLayout root.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivAppTitle;

  @NonNull
  public final TextView tvGpsStatus;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnSettings,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivAppTitle,
      @NonNull TextView tvGpsStatus) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.fragmentContainer = fragmentContainer;
    this.ivAppTitle = ivAppTitle;
    this.tvGpsStatus = tvGpsStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout parameters without attaching the root. The
    // addView below does the attaching, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // A break from this block skips the return and lands on the throw, with id still holding the
    // lookup that failed. For example, if only tv_gps_status is absent, the three earlier lookups
    // pass and the message names tv_gps_status.
    missingId: {
      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_app_title;
      ImageView ivAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivAppTitle == null) {
        break missingId;
      }

      id = R.id.tv_gps_status;
      TextView tvGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsStatus == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, btnSettings, fragmentContainer,
          ivAppTitle, tvGpsStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
