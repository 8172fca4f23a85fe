/*
 * Gives typed access to an image view and a text view under a RelativeLayout root. Only bind is
 * offered, so the view tree must already be inflated elsewhere and passed in. bind finds imageHelp
 * and then manualGaits, and throws with the name of the first id that is missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ManualGaitsHelpBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final ImageView imageHelp;

    @NonNull
    public final TextView manualGaits;

    public ManualGaitsHelpBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageHelp,
            @NonNull TextView manualGaits) {
        this.rootView = rootView;
        this.imageHelp = imageHelp;
        this.manualGaits = manualGaits;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ManualGaitsHelpBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // If imageHelp is missing, the break fires before manualGaits is looked up, so the message
        // names imageHelp even when both are absent.
        missingId: {
            id = R.id.imageHelp;
            ImageView imageHelp = ViewBindings.findChildViewById(rootView, id);
            if (imageHelp == null) {
                break missingId;
            }

            id = R.id.manualGaits;
            TextView manualGaits = ViewBindings.findChildViewById(rootView, id);
            if (manualGaits == null) {
                break missingId;
            }

            // The root must be a RelativeLayout; any other type throws ClassCastException here.
            return new ManualGaitsHelpBinding((RelativeLayout) rootView, imageHelp, manualGaits);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
