/*
 * Binds the activity_google_fit_settings layout, a LinearLayout root with one switch and a
 * toolbar, to typed fields. The inflate overloads build the tree and call bind, which finds both
 * views and builds the binding, or throws naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class GoogleFitSettingsBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final Switch googleFitSwitch;

    @NonNull
    public final Toolbar toolbar;

    public GoogleFitSettingsBinding(@NonNull LinearLayout rootView,
            @NonNull Switch googleFitSwitch, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.googleFitSwitch = googleFitSwitch;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static GoogleFitSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GoogleFitSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by addView below rather than by the inflater; parent must be non-null
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_google_fit_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static GoogleFitSettingsBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.googleFitSwitch;
            Switch googleFitSwitch = ViewBindings.findChildViewById(rootView, id);
            if (googleFitSwitch == null) {
                break missingId;
            }

            // The toolbar field is filled from the view with id toolbar_integrations, not from an
            // id named toolbar, so the layout's toolbar must carry that id.
            id = R.id.toolbar_integrations;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root, otherwise ClassCastException is thrown.
            return new GoogleFitSettingsBinding((LinearLayout) rootView, googleFitSwitch, toolbar);
        }
        // Reached only by a break, with id set to googleFitSwitch or toolbar_integrations,
        // whichever was checked last.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
