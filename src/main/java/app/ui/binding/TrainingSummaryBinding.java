/*
 * Binds the activity_training_summary layout, a LinearLayout root holding a toolbar and a
 * FrameLayout named for a React Native training overview. The inflate overloads create the tree
 * and pass its root to bind. bind finds both children and builds the binding, or throws a
 * NullPointerException naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class TrainingSummaryBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final FrameLayout reactNativeTrainingOverview;

    @NonNull
    public final Toolbar trainingToolbar;

    public TrainingSummaryBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout reactNativeTrainingOverview, @NonNull Toolbar trainingToolbar) {
        this.rootView = rootView;
        this.reactNativeTrainingOverview = reactNativeTrainingOverview;
        this.trainingToolbar = trainingToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TrainingSummaryBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent, so the returned root is detached and has no container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TrainingSummaryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params; attaching happens through addView below, which
        // needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_training_summary, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TrainingSummaryBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // The overview container is checked first, so if it is missing the toolbar is never looked
        // up and only react_native_training_overview is named.
        missingId: {
            id = R.id.react_native_training_overview;
            FrameLayout reactNativeTrainingOverview = ViewBindings.findChildViewById(rootView, id);
            if (reactNativeTrainingOverview == null) {
                break missingId;
            }

            id = R.id.training_toolbar;
            Toolbar trainingToolbar = ViewBindings.findChildViewById(rootView, id);
            if (trainingToolbar == null) {
                break missingId;
            }

            // The root must be a LinearLayout; a root of another type throws ClassCastException
            // after both lookups succeed.
            return new TrainingSummaryBinding((LinearLayout) rootView, reactNativeTrainingOverview,
                    trainingToolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
