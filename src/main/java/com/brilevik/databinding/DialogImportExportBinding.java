/*
 * Binds the import/export dialog layout to its export and import buttons and a backup info text.
 * inflate creates the view tree and passes the root to bind. bind looks up the three views by id
 * and either builds the instance around the LinearLayout root or throws naming the first id it
 * cannot find.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

public final class DialogImportExportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnExport;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final TextView tvBackupInfo;

  private DialogImportExportBinding(@NonNull LinearLayout rootView, @NonNull Button btnExport,
      @NonNull Button btnImport, @NonNull TextView tvBackupInfo) {
    this.rootView = rootView;
    this.btnExport = btnExport;
    this.btnImport = btnImport;
    this.tvBackupInfo = tvBackupInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImportExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImportExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the parent only lends layout parameters. The explicit addView after it attaches
    // the root, so a null parent passed together with true fails there.
    View root = inflater.inflate(R.layout.dialog_import_export, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImportExportBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // A break out of this labeled block skips the return and falls to the throw, with id set to
    // the failed lookup. If btn_import is absent, the message names btn_import and tv_backup_info
    // is not searched.
    missingId: {
      id = R.id.btn_export;
      Button btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btn_import;
      Button btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.tv_backup_info;
      TextView tvBackupInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupInfo == null) {
        break missingId;
      }

      return new DialogImportExportBinding((LinearLayout) rootView, btnExport, btnImport,
          tvBackupInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
