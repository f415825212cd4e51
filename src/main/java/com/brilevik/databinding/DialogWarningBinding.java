/*
 * Wraps the warning dialog layout, whose only bound view is its LinearLayout root, so bind does no
 * child lookups.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.brilevik.R;

/**
 * ViewBinding для {@link R.layout#dialog_warning}.
 */
public final class DialogWarningBinding implements ViewBinding {

    private final LinearLayout rootView;

    /**
     * Private; instances come only from bind, after its null check.
     */
    private DialogWarningBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override @NonNull public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static DialogWarningBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogWarningBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attach) {
        // Inflated unattached; with attach true the parent must be non-null for addView.
        View root = inflater.inflate(R.layout.dialog_warning, parent, false);
        if (attach) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogWarningBinding bind(@NonNull View v) {
        // Guards against a null root despite the annotation and fails at once with a message
        // naming the parameter.
        if (v == null) {
            throw new NullPointerException("rootView");
        }
        // Fails with ClassCastException if the root is not a LinearLayout.
        return new DialogWarningBinding((LinearLayout) v);
    }
}
