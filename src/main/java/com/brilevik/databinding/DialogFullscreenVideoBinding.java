/*
 * Binds the fullscreen video dialog layout, whose FrameLayout root holds a VideoView. inflate
 * builds the layout and passes the root to bind, which finds the VideoView by id and either wraps
 * it with the root or throws naming the id.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

public final class DialogFullscreenVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VideoView fullscreenVideoView;

  private DialogFullscreenVideoBinding(@NonNull FrameLayout rootView,
      @NonNull VideoView fullscreenVideoView) {
    this.rootView = rootView;
    this.fullscreenVideoView = fullscreenVideoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFullscreenVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFullscreenVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here means the parent only contributes layout parameters. Attaching is left to
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fullscreen_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFullscreenVideoBinding bind(@NonNull View rootView) {
    // Holds the id being looked up so that, after a break, the throw can name it.
    int id;
    missingId: {
      id = R.id.fullscreen_video_view;
      VideoView fullscreenVideoView = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenVideoView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new DialogFullscreenVideoBinding((FrameLayout) rootView, fullscreenVideoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
