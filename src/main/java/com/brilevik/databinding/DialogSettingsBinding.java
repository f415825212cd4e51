/*
 * Binds the settings dialog layout, which holds three buttons, two spinners and four text views,
 * to public final fields. Both inflate overloads end in bind, which looks up each view by ID in a
 * fixed order. At the first missing view it throws the exception built by missingView. Because
 * every lookup must succeed before the constructor runs, a returned binding never holds a null
 * field.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

/**
 * ViewBinding для {@link R.layout#dialog_settings}.
 */
public final class DialogSettingsBinding implements ViewBinding {

    /**
     * Root view returned by getRoot; bind casts the given view to LinearLayout, so a root of any
     * other type fails with ClassCastException.
     */
    private final LinearLayout rootView;

    public final Button btnImportExport;
    public final Button btnOfflineMap;
    public final Button btnTracks;
    public final Spinner languageSpinner;
    public final Spinner themeSpinner;
    public final TextView tvAppName;
    public final TextView tvApply;
    public final TextView tvClose;
    public final TextView tvWebsiteLink;

    private DialogSettingsBinding(LinearLayout rootView,
                                  Button btnImportExport, Button btnOfflineMap, Button btnTracks,
                                  Spinner languageSpinner, Spinner themeSpinner,
                                  TextView tvAppName, TextView tvApply, TextView tvClose,
                                  TextView tvWebsiteLink) {
        this.rootView = rootView;
        this.btnImportExport = btnImportExport;
        this.btnOfflineMap = btnOfflineMap;
        this.btnTracks = btnTracks;
        this.languageSpinner = languageSpinner;
        this.themeSpinner = themeSpinner;
        this.tvAppName = tvAppName;
        this.tvApply = tvApply;
        this.tvClose = tvClose;
        this.tvWebsiteLink = tvWebsiteLink;
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout so callers need no cast.
     */
    @Override @NonNull public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent; it gives an unattached tree whose root has no layout
        // params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attach) {
        // attachToRoot is false here, so the inflater never adds the view itself and attachment
        // happens once, through addView; attach true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.dialog_settings, parent, false);
        if (attach) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogSettingsBinding bind(@NonNull View v) {
        // Set before each lookup so that, when a lookup returns null, the same value names the
        // missing view in the error.
        int id;

        // Order decides only which view is reported: if btn_tracks and tv_close are both absent,
        // the exception names btn_tracks, because its check comes first.
        id = R.id.btn_import_export;  Button  btnImportExport = ViewBindings.findChildViewById(v, id); if (btnImportExport == null) throw missingView(v, id);
        id = R.id.btn_offline_map;    Button  btnOfflineMap   = ViewBindings.findChildViewById(v, id); if (btnOfflineMap   == null) throw missingView(v, id);
        id = R.id.btn_tracks;         Button  btnTracks       = ViewBindings.findChildViewById(v, id); if (btnTracks        == null) throw missingView(v, id);
        id = R.id.languageSpinner;    Spinner languageSpinner = ViewBindings.findChildViewById(v, id); if (languageSpinner  == null) throw missingView(v, id);
        id = R.id.themeSpinner;       Spinner themeSpinner    = ViewBindings.findChildViewById(v, id); if (themeSpinner     == null) throw missingView(v, id);
        id = R.id.tv_app_name;        TextView tvAppName      = ViewBindings.findChildViewById(v, id); if (tvAppName         == null) throw missingView(v, id);
        id = R.id.tv_apply;           TextView tvApply        = ViewBindings.findChildViewById(v, id); if (tvApply           == null) throw missingView(v, id);
        id = R.id.tv_close;           TextView tvClose        = ViewBindings.findChildViewById(v, id); if (tvClose           == null) throw missingView(v, id);
        id = R.id.tv_website_link;    TextView tvWebsiteLink  = ViewBindings.findChildViewById(v, id); if (tvWebsiteLink     == null) throw missingView(v, id);

        return new DialogSettingsBinding((LinearLayout) v,
                btnImportExport, btnOfflineMap, btnTracks,
                languageSpinner, themeSpinner,
                tvAppName, tvApply, tvClose, tvWebsiteLink);
    }

    /**
     * Returns the exception rather than throwing it, so each call site can write throw and the
     * compiler knows that branch ends; getResourceName gives the package:type/name form of the ID,
     * e.g. for tv_apply.
     */
    private static NullPointerException missingView(View v, int missedId) {
        return new NullPointerException(
                "Missing required view with ID: " + v.getResources().getResourceName(missedId));
    }
}
