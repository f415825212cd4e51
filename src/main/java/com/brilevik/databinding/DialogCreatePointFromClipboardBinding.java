/*
 * Binds the dialog layout for creating a point from the clipboard: two edit fields, one for
 * coordinates and one for a point name, plus an intro text. inflate builds the view tree from the
 * layout and passes the root to bind. bind looks up the three views in order and either wraps them
 * with the root or throws naming the first missing id.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

public final class DialogCreatePointFromClipboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etDialogCoordinates;

  @NonNull
  public final EditText etDialogPointName;

  @NonNull
  public final TextView tvCreatePointDialogIntro;

  /**
   * Private, so instances come only from bind, which passes only views it has found and so keeps
   * every field non-null.
   */
  private DialogCreatePointFromClipboardBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etDialogCoordinates, @NonNull EditText etDialogPointName,
      @NonNull TextView tvCreatePointDialogIntro) {
    this.rootView = rootView;
    this.etDialogCoordinates = etDialogCoordinates;
    this.etDialogPointName = etDialogPointName;
    this.tvCreatePointDialogIntro = tvCreatePointDialogIntro;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreatePointFromClipboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreatePointFromClipboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the root afterwards gives the root the
    // parent's layout parameters while leaving attachment optional. A null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.dialog_create_point_from_clipboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreatePointFromClipboardBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.et_dialog_coordinates;
      EditText etDialogCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (etDialogCoordinates == null) {
        break missingId;
      }

      id = R.id.et_dialog_point_name;
      EditText etDialogPointName = ViewBindings.findChildViewById(rootView, id);
      if (etDialogPointName == null) {
        break missingId;
      }

      id = R.id.tv_create_point_dialog_intro;
      TextView tvCreatePointDialogIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvCreatePointDialogIntro == null) {
        break missingId;
      }

      return new DialogCreatePointFromClipboardBinding((LinearLayout) rootView, etDialogCoordinates,
          etDialogPointName, tvCreatePointDialogIntro);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message ends
    // with that name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
