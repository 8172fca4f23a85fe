/*
 * Binds the activity_wrong_version layout, a LinearLayout root with a single download_new_version
 * button. inflate builds the tree and calls bind, which finds the button and wraps it together
 * with the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class WrongVersionBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final Button downloadNewVersion;

    public WrongVersionBinding(@NonNull LinearLayout rootView,
            @NonNull Button downloadNewVersion) {
        this.rootView = rootView;
        this.downloadNewVersion = downloadNewVersion;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WrongVersionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WrongVersionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by addView below; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_wrong_version, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WrongVersionBinding bind(@NonNull View rootView) {
        // With only one view to find, no labeled block is needed: the null check throws directly
        // with the resource name of download_new_version.
        int id = R.id.download_new_version;
        Button downloadNewVersion = ViewBindings.findChildViewById(rootView, id);
        if (downloadNewVersion == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root must be a LinearLayout, otherwise the cast throws ClassCastException.
        return new WrongVersionBinding((LinearLayout) rootView, downloadNewVersion);
    }
}
