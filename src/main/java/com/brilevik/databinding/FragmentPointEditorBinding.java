/*
 * Holds typed references to the 26 views of the fragment_point_editor layout, rooted at a
 * RelativeLayout. The two inflate overloads inflate that layout, optionally add it to a parent,
 * and pass the root to bind. bind searches for every child id in a fixed order and builds the
 * binding through the private constructor only when all are found. Otherwise it throws a
 * NullPointerException naming the first id it could not find. The binding holds view references
 * only; it reads no text, media or state from them.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

/**
 * Implements ViewBinding, so getRoot returns the layout root. All references are final and set
 * once, so a new layout needs a new binding.
 */
public final class FragmentPointEditorBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a RelativeLayout, the class bind casts the passed root to.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Every public field below is assigned only by the constructor, from lookups that bind has
   * already checked for null.
   */
  @NonNull
  public final LinearLayout bottomButtons1;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Declared as ImageView rather than ImageButton. ImageButton extends ImageView, so the layout
   * may hold either class under btn_delete_photo, but a view outside the ImageView family fails
   * the cast in bind.
   */
  @NonNull
  public final ImageView btnDeletePhoto;

  @NonNull
  public final ImageView btnRetakePhoto;

  @NonNull
  public final ImageButton btnSave;

  @NonNull
  public final ImageButton btnShareCoordinates;

  @NonNull
  public final ImageButton btnTakePhoto;

  @NonNull
  public final LinearLayout btnTakePhotoContainer;

  @NonNull
  public final LinearLayout coordinatesContainer;

  /**
   * EditText references only. The binding neither reads nor stores their text, so callers read the
   * current content from the view each time.
   */
  @NonNull
  public final EditText etPointComment;

  @NonNull
  public final EditText etPointName;

  @NonNull
  public final ImageView ivPointPhoto;

  @NonNull
  public final LinearLayout layoutDeletePhoto;

  @NonNull
  public final LinearLayout layoutMediaSwitch;

  @NonNull
  public final LinearLayout layoutRetakePhoto;

  @NonNull
  public final FrameLayout photoArea;

  @NonNull
  public final LinearLayout photoControls;

  /**
   * A RelativeLayout distinct from rootView. It is found by id beneath the root like any other
   * child, not taken from the root itself.
   */
  @NonNull
  public final RelativeLayout photoMainContainer;

  @NonNull
  public final Switch switchMediaMode;

  @NonNull
  public final TextView tvCoordinates;

  @NonNull
  public final TextView tvCreationDate;

  @NonNull
  public final TextView tvDeleteText;

  @NonNull
  public final TextView tvMediaAction;

  @NonNull
  public final TextView tvRetakeText;

  @NonNull
  public final TextView tvTitle;

  /**
   * VideoView reference. Lookup only finds the view; playback and video paths are left to callers.
   */
  @NonNull
  public final VideoView vvPointVideo;

  /**
   * Private, so only bind, after checking every lookup, can create instances. The parameter order
   * must line up with the call in bind, because several neighbouring parameters share a type and a
   * swap would compile silently.
   */
  private FragmentPointEditorBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomButtons1, @NonNull ImageButton btnBack,
      @NonNull ImageView btnDeletePhoto, @NonNull ImageView btnRetakePhoto,
      @NonNull ImageButton btnSave, @NonNull ImageButton btnShareCoordinates,
      @NonNull ImageButton btnTakePhoto, @NonNull LinearLayout btnTakePhotoContainer,
      @NonNull LinearLayout coordinatesContainer, @NonNull EditText etPointComment,
      @NonNull EditText etPointName, @NonNull ImageView ivPointPhoto,
      @NonNull LinearLayout layoutDeletePhoto, @NonNull LinearLayout layoutMediaSwitch,
      @NonNull LinearLayout layoutRetakePhoto, @NonNull FrameLayout photoArea,
      @NonNull LinearLayout photoControls, @NonNull RelativeLayout photoMainContainer,
      @NonNull Switch switchMediaMode, @NonNull TextView tvCoordinates,
      @NonNull TextView tvCreationDate, @NonNull TextView tvDeleteText,
      @NonNull TextView tvMediaAction, @NonNull TextView tvRetakeText, @NonNull TextView tvTitle,
      @NonNull VideoView vvPointVideo) {
    this.rootView = rootView;
    this.bottomButtons1 = bottomButtons1;
    this.btnBack = btnBack;
    this.btnDeletePhoto = btnDeletePhoto;
    this.btnRetakePhoto = btnRetakePhoto;
    this.btnSave = btnSave;
    this.btnShareCoordinates = btnShareCoordinates;
    this.btnTakePhoto = btnTakePhoto;
    this.btnTakePhotoContainer = btnTakePhotoContainer;
    this.coordinatesContainer = coordinatesContainer;
    this.etPointComment = etPointComment;
    this.etPointName = etPointName;
    this.ivPointPhoto = ivPointPhoto;
    this.layoutDeletePhoto = layoutDeletePhoto;
    this.layoutMediaSwitch = layoutMediaSwitch;
    this.layoutRetakePhoto = layoutRetakePhoto;
    this.photoArea = photoArea;
    this.photoControls = photoControls;
    this.photoMainContainer = photoMainContainer;
    this.switchMediaMode = switchMediaMode;
    this.tvCoordinates = tvCoordinates;
    this.tvCreationDate = tvCreationDate;
    this.tvDeleteText = tvDeleteText;
    this.tvMediaAction = tvMediaAction;
    this.tvRetakeText = tvRetakeText;
    this.tvTitle = tvTitle;
    this.vvPointVideo = vvPointVideo;
  }

  /**
   * Returns the root given to bind, typed as RelativeLayout so no cast is needed at call sites.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent and no attach, the inflater has no parent to derive the root's layout params
   * from. The caller attaches the root later.
   */
  @NonNull
  public static FragmentPointEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPointEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when the caller asks to attach. The inflater then
    // returns the inflated root rather than the parent, and parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_point_editor, parent, false);
    // A true attachToParent requires a non-null parent, because addView is invoked on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding follows the attach. A missing view therefore throws after the root has already
    // joined parent.
    return bind(root);
  }

  /**
   * For a view inflated from fragment_point_editor elsewhere. rootView must be a RelativeLayout,
   * or construction throws ClassCastException.
   */
  @NonNull
  public static FragmentPointEditorBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // A successful pass returns inside this block. Falling out of it happens only through a break,
    // with id still set to the lookup that failed.
    missingId: {
      // Checks run in this sequence. If, say, btn_save and tv_title were both absent, the error
      // would name btn_save, since it is searched first.
      id = R.id.bottom_buttons1;
      // The generic lookup result is cast to LinearLayout at this assignment. A missing view gives
      // null and breaks out; a view of another class throws ClassCastException instead.
      LinearLayout bottomButtons1 = ViewBindings.findChildViewById(rootView, id);
      if (bottomButtons1 == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_delete_photo;
      ImageView btnDeletePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnDeletePhoto == null) {
        break missingId;
      }

      id = R.id.btn_retake_photo;
      ImageView btnRetakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnRetakePhoto == null) {
        break missingId;
      }

      id = R.id.btn_save;
      ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_share_coordinates;
      ImageButton btnShareCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCoordinates == null) {
        break missingId;
      }

      id = R.id.btn_take_photo;
      ImageButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.btn_take_photo_container;
      LinearLayout btnTakePhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhotoContainer == null) {
        break missingId;
      }

      id = R.id.coordinates_container;
      LinearLayout coordinatesContainer = ViewBindings.findChildViewById(rootView, id);
      if (coordinatesContainer == null) {
        break missingId;
      }

      id = R.id.et_point_comment;
      EditText etPointComment = ViewBindings.findChildViewById(rootView, id);
      if (etPointComment == null) {
        break missingId;
      }

      id = R.id.et_point_name;
      EditText etPointName = ViewBindings.findChildViewById(rootView, id);
      if (etPointName == null) {
        break missingId;
      }

      id = R.id.iv_point_photo;
      ImageView ivPointPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPointPhoto == null) {
        break missingId;
      }

      id = R.id.layout_delete_photo;
      LinearLayout layoutDeletePhoto = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeletePhoto == null) {
        break missingId;
      }

      id = R.id.layout_media_switch;
      LinearLayout layoutMediaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (layoutMediaSwitch == null) {
        break missingId;
      }

      id = R.id.layout_retake_photo;
      LinearLayout layoutRetakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (layoutRetakePhoto == null) {
        break missingId;
      }

      id = R.id.photo_area;
      FrameLayout photoArea = ViewBindings.findChildViewById(rootView, id);
      if (photoArea == null) {
        break missingId;
      }

      id = R.id.photo_controls;
      LinearLayout photoControls = ViewBindings.findChildViewById(rootView, id);
      if (photoControls == null) {
        break missingId;
      }

      id = R.id.photo_main_container;
      RelativeLayout photoMainContainer = ViewBindings.findChildViewById(rootView, id);
      if (photoMainContainer == null) {
        break missingId;
      }

      // Same pattern for the media switch. When it is missing, the later TextViews and the
      // VideoView are never searched.
      id = R.id.switch_media_mode;
      Switch switchMediaMode = ViewBindings.findChildViewById(rootView, id);
      if (switchMediaMode == null) {
        break missingId;
      }

      id = R.id.tv_coordinates;
      TextView tvCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (tvCoordinates == null) {
        break missingId;
      }

      id = R.id.tv_creation_date;
      TextView tvCreationDate = ViewBindings.findChildViewById(rootView, id);
      if (tvCreationDate == null) {
        break missingId;
      }

      id = R.id.tv_delete_text;
      TextView tvDeleteText = ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteText == null) {
        break missingId;
      }

      id = R.id.tv_media_action;
      TextView tvMediaAction = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaAction == null) {
        break missingId;
      }

      id = R.id.tv_retake_text;
      TextView tvRetakeText = ViewBindings.findChildViewById(rootView, id);
      if (tvRetakeText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // vv_point_video is the last of the 26 checks. Once it passes, every constructor argument is
      // known to be non-null.
      id = R.id.vv_point_video;
      VideoView vvPointVideo = ViewBindings.findChildViewById(rootView, id);
      if (vvPointVideo == null) {
        break missingId;
      }

      // The root is narrowed to RelativeLayout only here, after all children were found.
      return new FragmentPointEditorBinding((RelativeLayout) rootView, bottomButtons1, btnBack,
          btnDeletePhoto, btnRetakePhoto, btnSave, btnShareCoordinates, btnTakePhoto,
          btnTakePhotoContainer, coordinatesContainer, etPointComment, etPointName, ivPointPhoto,
          layoutDeletePhoto, layoutMediaSwitch, layoutRetakePhoto, photoArea, photoControls,
          photoMainContainer, switchMediaMode, tvCoordinates, tvCreationDate, tvDeleteText,
          tvMediaAction, tvRetakeText, tvTitle, vvPointVideo);
    }
    // Reached only after a break. getResourceName converts the id to its package:type/entry form
    // for the message, and throws Resources.NotFoundException if the id is not in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception means neither bind nor the inflate overloads ever return a binding
    // with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
