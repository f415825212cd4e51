/*
 * Binds the add-point screen layout, a RelativeLayout root holding nine required views, to public
 * final fields. inflate builds the tree and passes it to bind, which walks a nested chain of
 * lookups; each check runs only if every earlier view was found. When any lookup returns null,
 * control falls out of the chain to a single throw that reports the ID recorded just before that
 * lookup. Any binding that is returned therefore has every field set.
 */
package com.brilevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brilevik.R;

/**
 * ViewBinding для {@link R.layout#fragment_add_point}.
 */
public final class FragmentAddPointBinding implements ViewBinding {

    /**
     * Root view; bind casts the passed view to RelativeLayout, so a layout with another root type
     * fails there.
     */
    private final RelativeLayout rootView;

    /**
     * Callers read these public final views directly; bind guarantees each one is non-null.
     */
    public final LinearLayout bottomButtons;
    public final ImageButton btnBack;
    public final ImageButton btnCreateFromClipboard;
    public final ImageButton btnSave;
    public final LinearLayout coordinatesHeaderRow;
    public final EditText etPointName;
    public final ImageView ivAppTitle1;
    public final TextView tvCoordinates;
    public final TextView tvTitle;

    /**
     * Arguments follow the field order, and bind passes the views by position, so swapping two of
     * the three ImageButton arguments would still compile but store the views in the wrong fields.
     */
    private FragmentAddPointBinding(RelativeLayout rootView,
                                     LinearLayout bottomButtons,
                                     ImageButton btnBack,
                                     ImageButton btnCreateFromClipboard,
                                     ImageButton btnSave,
                                     LinearLayout coordinatesHeaderRow,
                                     EditText etPointName,
                                     ImageView ivAppTitle1,
                                     TextView tvCoordinates,
                                     TextView tvTitle) {
        this.rootView = rootView;
        this.bottomButtons = bottomButtons;
        this.btnBack = btnBack;
        this.btnCreateFromClipboard = btnCreateFromClipboard;
        this.btnSave = btnSave;
        this.coordinatesHeaderRow = coordinatesHeaderRow;
        this.etPointName = etPointName;
        this.ivAppTitle1 = ivAppTitle1;
        this.tvCoordinates = tvCoordinates;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAddPointBinding inflate(@NonNull LayoutInflater inflater) {
        // Produces a detached tree; the caller must add getRoot to a parent itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAddPointBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // Passes parent only for layout params and never attaches here, so attachment happens
        // once, through addView; attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_add_point, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAddPointBinding bind(@NonNull View rootView) {
        // id хранит последний проверяемый R.id для сообщения об ошибке.
        int id;

        // Each id assignment comes before its lookup, so id always matches the view being checked
        // when the chain breaks.
        id = R.id.bottom_buttons;
        LinearLayout bottomButtons = ViewBindings.findChildViewById(rootView, R.id.bottom_buttons);

        // Example: if coordinates_header_row is missing, the checks for bottom_buttons, btn_back,
        // btn_create_from_clipboard and btn_save pass, id becomes R.id.coordinates_header_row,
        // that lookup returns null, and the remaining four views are never searched.
        if (bottomButtons != null) {
            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, R.id.btn_back);

            if (btnBack != null) {
                id = R.id.btn_create_from_clipboard;
                ImageButton btnCreateFromClipboard = ViewBindings.findChildViewById(rootView, R.id.btn_create_from_clipboard);

                if (btnCreateFromClipboard != null) {
                    id = R.id.btn_save;
                    ImageButton btnSave = ViewBindings.findChildViewById(rootView, R.id.btn_save);

                    if (btnSave != null) {
                        id = R.id.coordinates_header_row;
                        LinearLayout coordinatesHeaderRow = ViewBindings.findChildViewById(rootView, R.id.coordinates_header_row);

                        if (coordinatesHeaderRow != null) {
                            id = R.id.et_point_name;
                            EditText etPointName = ViewBindings.findChildViewById(rootView, R.id.et_point_name);

                            if (etPointName != null) {
                                id = R.id.iv_app_title1;
                                ImageView ivAppTitle1 = ViewBindings.findChildViewById(rootView, R.id.iv_app_title1);

                                if (ivAppTitle1 != null) {
                                    id = R.id.tv_coordinates;
                                    TextView tvCoordinates = ViewBindings.findChildViewById(rootView, R.id.tv_coordinates);

                                    if (tvCoordinates != null) {
                                        id = R.id.tv_title;
                                        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);

                                        if (tvTitle != null) {
                                            // Reached only when all nine lookups succeed; every
                                            // other path falls through to the throw below.
                                            return new FragmentAddPointBinding(
                                                    (RelativeLayout) rootView,
                                                    bottomButtons, btnBack, btnCreateFromClipboard,
                                                    btnSave, coordinatesHeaderRow, etPointName,
                                                    ivAppTitle1, tvCoordinates, tvTitle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // getResourceName maps the numeric ID to its resource name for the message.
        String viewId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + viewId);
    }
}
