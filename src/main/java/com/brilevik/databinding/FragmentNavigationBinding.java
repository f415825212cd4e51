/*
 * Holds typed references to the views of the fragment_navigation layout, so callers can reach them
 * without repeated id lookups. A caller gets an instance from one of the inflate overloads, which
 * inflate the layout and hand the root to bind, or calls bind directly on a view inflated
 * elsewhere. bind looks up each required child by id in a fixed order. Only when every lookup
 * succeeds does it pass the root and all 23 children to the private constructor, which stores them
 * in final fields. If any child is missing, no instance is built and a NullPointerException names
 * the first missing id.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

/**
 * Implements ViewBinding so getRoot exposes the layout root. There are no setters, so the set of
 * views is fixed once construction finishes.
 */
public final class FragmentNavigationBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. Its type is ConstraintLayout because bind casts the
   * passed root to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and assigned once by the constructor. bind only constructs
   * after every lookup returned non-null, so no field is null on a built instance.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnVoiceAssistantCompass;

  @NonNull
  public final ImageButton btnVoiceAssistantDirection;

  @NonNull
  public final LinearLayout compassContainer;

  @NonNull
  public final LinearLayout directionContainer;

  @NonNull
  public final ImageView ivArrowBackground;

  @NonNull
  public final ImageView ivAzimuthArrow;

  @NonNull
  public final ImageView ivCompassArrows;

  @NonNull
  public final ImageView ivCompassBg;

  @NonNull
  public final ImageView ivDirectionArrow;

  @NonNull
  public final LinearLayout switchContainer;

  /**
   * This is the framework Switch class. The view with this id in the layout must be a Switch or a
   * subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final Switch switchNavigationMode;

  @NonNull
  public final TextView tvAzimuth;

  @NonNull
  public final TextView tvCompassLabel;

  @NonNull
  public final TextView tvCurrentAzimuth;

  @NonNull
  public final TextView tvCurrentDirection;

  @NonNull
  public final TextView tvDirectionHint;

  @NonNull
  public final TextView tvDirectionLabel;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvDistanceCompass;

  @NonNull
  public final TextView tvGoingToPoint;

  /**
   * tvGoingToPoint and tvGoingToPoint1 are distinct views, found through the separate ids
   * tv_going_to_point and tv_going_to_point1.
   */
  @NonNull
  public final TextView tvGoingToPoint1;

  @NonNull
  public final TextView tvGpsStatus;

  /**
   * Private, so instances come only from bind, which has checked every argument. The parameter
   * order must match both the call in bind and the field assignments below, since many neighbours
   * share a type and a swap would still compile.
   */
  private FragmentNavigationBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnVoiceAssistantCompass,
      @NonNull ImageButton btnVoiceAssistantDirection, @NonNull LinearLayout compassContainer,
      @NonNull LinearLayout directionContainer, @NonNull ImageView ivArrowBackground,
      @NonNull ImageView ivAzimuthArrow, @NonNull ImageView ivCompassArrows,
      @NonNull ImageView ivCompassBg, @NonNull ImageView ivDirectionArrow,
      @NonNull LinearLayout switchContainer, @NonNull Switch switchNavigationMode,
      @NonNull TextView tvAzimuth, @NonNull TextView tvCompassLabel,
      @NonNull TextView tvCurrentAzimuth, @NonNull TextView tvCurrentDirection,
      @NonNull TextView tvDirectionHint, @NonNull TextView tvDirectionLabel,
      @NonNull TextView tvDistance, @NonNull TextView tvDistanceCompass,
      @NonNull TextView tvGoingToPoint, @NonNull TextView tvGoingToPoint1,
      @NonNull TextView tvGpsStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnVoiceAssistantCompass = btnVoiceAssistantCompass;
    this.btnVoiceAssistantDirection = btnVoiceAssistantDirection;
    this.compassContainer = compassContainer;
    this.directionContainer = directionContainer;
    this.ivArrowBackground = ivArrowBackground;
    this.ivAzimuthArrow = ivAzimuthArrow;
    this.ivCompassArrows = ivCompassArrows;
    this.ivCompassBg = ivCompassBg;
    this.ivDirectionArrow = ivDirectionArrow;
    this.switchContainer = switchContainer;
    this.switchNavigationMode = switchNavigationMode;
    this.tvAzimuth = tvAzimuth;
    this.tvCompassLabel = tvCompassLabel;
    this.tvCurrentAzimuth = tvCurrentAzimuth;
    this.tvCurrentDirection = tvCurrentDirection;
    this.tvDirectionHint = tvDirectionHint;
    this.tvDirectionLabel = tvDirectionLabel;
    this.tvDistance = tvDistance;
    this.tvDistanceCompass = tvDistanceCompass;
    this.tvGoingToPoint = tvGoingToPoint;
    this.tvGoingToPoint1 = tvGoingToPoint1;
    this.tvGpsStatus = tvGpsStatus;
  }

  /**
   * Returns the exact view bind received, already narrowed to ConstraintLayout, so callers need no
   * cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach. The inflater then has no parent to build layout params
   * from, and the caller adds the returned root to a hierarchy itself.
   */
  @NonNull
  public static FragmentNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build layout params for the root. Attaching
    // is always declined here, because with attach the inflater would return the parent instead of
    // the layout root that bind needs.
    View root = inflater.inflate(R.layout.fragment_navigation, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach. If a view is missing, the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * For a view inflated from fragment_navigation by other means. rootView must be a
   * ConstraintLayout, or the cast at construction throws ClassCastException.
   */
  @NonNull
  public static FragmentNavigationBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // id lives outside the labeled block so it still holds the failing id after a break. A full
    // pass returns from inside the block, so the code after it runs only on failure.
    missingId: {
      // id is set before each lookup, and the checks run in this fixed order, so the error names
      // the first missing view. For example, if both tv_distance and tv_gps_status are absent, the
      // message names tv_distance.
      id = R.id.btn_back;
      // findChildViewById yields null when no view with this id exists under rootView. Its generic
      // result is cast to the declared type at this assignment, so a view of an unrelated class
      // throws ClassCastException rather than breaking out.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_voice_assistant_compass;
      ImageButton btnVoiceAssistantCompass = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceAssistantCompass == null) {
        break missingId;
      }

      id = R.id.btn_voice_assistant_direction;
      ImageButton btnVoiceAssistantDirection = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceAssistantDirection == null) {
        break missingId;
      }

      id = R.id.compass_container;
      LinearLayout compassContainer = ViewBindings.findChildViewById(rootView, id);
      if (compassContainer == null) {
        break missingId;
      }

      id = R.id.direction_container;
      LinearLayout directionContainer = ViewBindings.findChildViewById(rootView, id);
      if (directionContainer == null) {
        break missingId;
      }

      id = R.id.iv_arrow_background;
      ImageView ivArrowBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowBackground == null) {
        break missingId;
      }

      id = R.id.iv_azimuth_arrow;
      ImageView ivAzimuthArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivAzimuthArrow == null) {
        break missingId;
      }

      id = R.id.iv_compass_arrows;
      ImageView ivCompassArrows = ViewBindings.findChildViewById(rootView, id);
      if (ivCompassArrows == null) {
        break missingId;
      }

      id = R.id.iv_compass_bg;
      ImageView ivCompassBg = ViewBindings.findChildViewById(rootView, id);
      if (ivCompassBg == null) {
        break missingId;
      }

      id = R.id.iv_direction_arrow;
      ImageView ivDirectionArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivDirectionArrow == null) {
        break missingId;
      }

      id = R.id.switch_container;
      LinearLayout switchContainer = ViewBindings.findChildViewById(rootView, id);
      if (switchContainer == null) {
        break missingId;
      }

      // The lookup for the mode switch follows the same pattern. A missing switch stops the pass
      // before any later TextView is searched.
      id = R.id.switch_navigation_mode;
      Switch switchNavigationMode = ViewBindings.findChildViewById(rootView, id);
      if (switchNavigationMode == null) {
        break missingId;
      }

      id = R.id.tv_azimuth;
      TextView tvAzimuth = ViewBindings.findChildViewById(rootView, id);
      if (tvAzimuth == null) {
        break missingId;
      }

      id = R.id.tv_compass_label;
      TextView tvCompassLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCompassLabel == null) {
        break missingId;
      }

      id = R.id.tv_current_azimuth;
      TextView tvCurrentAzimuth = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentAzimuth == null) {
        break missingId;
      }

      id = R.id.tv_current_direction;
      TextView tvCurrentDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDirection == null) {
        break missingId;
      }

      id = R.id.tv_direction_hint;
      TextView tvDirectionHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectionHint == null) {
        break missingId;
      }

      id = R.id.tv_direction_label;
      TextView tvDirectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectionLabel == null) {
        break missingId;
      }

      id = R.id.tv_distance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tv_distance_compass;
      TextView tvDistanceCompass = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceCompass == null) {
        break missingId;
      }

      id = R.id.tv_going_to_point;
      TextView tvGoingToPoint = ViewBindings.findChildViewById(rootView, id);
      if (tvGoingToPoint == null) {
        break missingId;
      }

      id = R.id.tv_going_to_point1;
      TextView tvGoingToPoint1 = ViewBindings.findChildViewById(rootView, id);
      if (tvGoingToPoint1 == null) {
        break missingId;
      }

      // tv_gps_status is the last check. Passing it means all 23 children were found.
      id = R.id.tv_gps_status;
      TextView tvGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsStatus == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout only here, after every child lookup has succeeded. A
      // root of another class therefore fails only when all children exist.
      return new FragmentNavigationBinding((ConstraintLayout) rootView, btnBack,
          btnVoiceAssistantCompass, btnVoiceAssistantDirection, compassContainer,
          directionContainer, ivArrowBackground, ivAzimuthArrow, ivCompassArrows, ivCompassBg,
          ivDirectionArrow, switchContainer, switchNavigationMode, tvAzimuth, tvCompassLabel,
          tvCurrentAzimuth, tvCurrentDirection, tvDirectionHint, tvDirectionLabel, tvDistance,
          tvDistanceCompass, tvGoingToPoint, tvGoingToPoint1, tvGpsStatus);
    }
    // Reached only by a break. getResourceName turns the numeric id into its package:type/entry
    // name for the message, and throws Resources.NotFoundException itself if the id is unknown to
    // these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and of both inflate overloads never
    // receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
