/*
 * Binds the rename-point dialog layout to typed fields. inflate creates the view tree and passes
 * it to bind, which looks up the EditText and the TextView by ID and builds an instance only once
 * both are found. A missing view ends in a NullPointerException that names the first absent ID.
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

/**
 * ViewBinding для {@link R.layout#dialog_rename_point}.
 */
public final class DialogRenamePointBinding implements ViewBinding {

    /**
     * Root of the inflated tree, returned by getRoot; bind casts the view it receives to
     * LinearLayout, so a root of another type fails there.
     */
    private final LinearLayout rootView;

    public final EditText etNewName;
    public final TextView tvLabel;

    /**
     * Private, so bind is the only way to get an instance, and every field it sets is non-null.
     */
    private DialogRenamePointBinding(LinearLayout rootView,
                                     EditText etNewName,
                                     TextView tvLabel) {
        this.rootView = rootView;
        this.etNewName = etNewName;
        this.tvLabel = tvLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRenamePointBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRenamePointBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Inflates without attaching, so the parent only supplies layout params; when
        // attachToParent is true the parent must be non-null, because addView is then called on
        // it.
        View root = inflater.inflate(R.layout.dialog_rename_point, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRenamePointBinding bind(@NonNull View rootView) {
        // id хранит последний проверяемый R.id для сообщения об ошибке.
        int id = R.id.et_new_name;
        EditText etNewName = ViewBindings.findChildViewById(rootView, R.id.et_new_name);

        // Checks run in order and stop at the first missing view; e.g. if et_new_name is absent,
        // id still holds R.id.et_new_name and tv_label is never looked up.
        if (etNewName != null) {
            id = R.id.tv_label;
            TextView tvLabel = ViewBindings.findChildViewById(rootView, R.id.tv_label);

            if (tvLabel != null) {
                return new DialogRenamePointBinding(
                        (LinearLayout) rootView, etNewName, tvLabel);
            }
        }

        // Converts the numeric ID into its resource name so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
