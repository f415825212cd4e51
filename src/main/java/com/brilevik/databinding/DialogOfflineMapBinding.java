/*
 * Binds the offline map dialog layout, a ScrollView root holding three buttons for picking,
 * downloading and deleting, plus hint and status text views. inflate turns the layout into views
 * and passes the root to bind. bind looks up the five children in order and builds the instance
 * only if all are found; otherwise it throws with the resource name of the first missing one. The
 * fields are public and final, so callers read them directly.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

public final class DialogOfflineMapBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnOfflineDelete;

  @NonNull
  public final Button btnOfflineDownload;

  @NonNull
  public final Button btnOfflinePick;

  @NonNull
  public final TextView tvOfflineHint;

  @NonNull
  public final TextView tvOfflineStatus;

  private DialogOfflineMapBinding(@NonNull ScrollView rootView, @NonNull Button btnOfflineDelete,
      @NonNull Button btnOfflineDownload, @NonNull Button btnOfflinePick,
      @NonNull TextView tvOfflineHint, @NonNull TextView tvOfflineStatus) {
    this.rootView = rootView;
    this.btnOfflineDelete = btnOfflineDelete;
    this.btnOfflineDownload = btnOfflineDownload;
    this.btnOfflinePick = btnOfflinePick;
    this.tvOfflineHint = tvOfflineHint;
    this.tvOfflineStatus = tvOfflineStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOfflineMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOfflineMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the root detached while still giving it layout parameters from the
    // parent. When attachToParent is true, the root is added by addView, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_offline_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOfflineMapBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // The lookup order is delete, download, pick, hint, status. With btn_offline_pick missing, the
    // first two succeed, id becomes btn_offline_pick, and the two text views are skipped.
    missingId: {
      id = R.id.btn_offline_delete;
      Button btnOfflineDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineDelete == null) {
        break missingId;
      }

      id = R.id.btn_offline_download;
      Button btnOfflineDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineDownload == null) {
        break missingId;
      }

      id = R.id.btn_offline_pick;
      Button btnOfflinePick = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflinePick == null) {
        break missingId;
      }

      id = R.id.tv_offline_hint;
      TextView tvOfflineHint = ViewBindings.findChildViewById(rootView, id);
      if (tvOfflineHint == null) {
        break missingId;
      }

      id = R.id.tv_offline_status;
      TextView tvOfflineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOfflineStatus == null) {
        break missingId;
      }

      // Runs only after all five views were found; the root must be a ScrollView for the cast to
      // succeed.
      return new DialogOfflineMapBinding((ScrollView) rootView, btnOfflineDelete, btnOfflineDownload,
          btnOfflinePick, tvOfflineHint, tvOfflineStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
