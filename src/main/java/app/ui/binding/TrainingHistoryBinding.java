/*
 * Binds the activity_training_history_new layout: a LinearLayout root with a history toolbar, a
 * notFullyUploaded row with a progress bar, an unsyncedTrainings text and a FrameLayout named for
 * a React Native history view. The inflate overloads create the tree and call bind. bind resolves
 * the five children in order and hands them, with the root, to the constructor. A missing child
 * ends bind with a NullPointerException naming that child's id, so every field of a binding
 * returned by bind is non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class TrainingHistoryBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final Toolbar historyToolbar;

    @NonNull
    public final LinearLayout notFullyUploaded;

    @NonNull
    public final ProgressBar notFullyUploadedProgress;

    @NonNull
    public final FrameLayout reactNativeTrainingHistory;

    @NonNull
    public final TextView unsyncedTrainings;

    /**
     * Stores the views exactly as given; the non-null annotations are not checked here, so only
     * bind guarantees every field is set.
     */
    public TrainingHistoryBinding(@NonNull LinearLayout rootView,
            @NonNull Toolbar historyToolbar, @NonNull LinearLayout notFullyUploaded,
            @NonNull ProgressBar notFullyUploadedProgress,
            @NonNull FrameLayout reactNativeTrainingHistory, @NonNull TextView unsyncedTrainings) {
        this.rootView = rootView;
        this.historyToolbar = historyToolbar;
        this.notFullyUploaded = notFullyUploaded;
        this.notFullyUploadedProgress = notFullyUploadedProgress;
        this.reactNativeTrainingHistory = reactNativeTrainingHistory;
        this.unsyncedTrainings = unsyncedTrainings;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TrainingHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root has no container layout params and is left
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TrainingHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_training_history_new, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TrainingHistoryBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // Lookups run from history_toolbar to unsyncedTrainings; if notFullyUploaded and
        // unsyncedTrainings are both missing, the break happens at notFullyUploaded and only that
        // id is reported.
        missingId: {
            id = R.id.history_toolbar;
            Toolbar historyToolbar = ViewBindings.findChildViewById(rootView, id);
            if (historyToolbar == null) {
                break missingId;
            }

            id = R.id.notFullyUploaded;
            LinearLayout notFullyUploaded = ViewBindings.findChildViewById(rootView, id);
            if (notFullyUploaded == null) {
                break missingId;
            }

            id = R.id.notFullyUploadedProgress;
            ProgressBar notFullyUploadedProgress = ViewBindings.findChildViewById(rootView, id);
            if (notFullyUploadedProgress == null) {
                break missingId;
            }

            // The FrameLayout is only found and exposed here; what fills it is up to the caller.
            id = R.id.react_native_training_history;
            FrameLayout reactNativeTrainingHistory = ViewBindings.findChildViewById(rootView, id);
            if (reactNativeTrainingHistory == null) {
                break missingId;
            }

            id = R.id.unsyncedTrainings;
            TextView unsyncedTrainings = ViewBindings.findChildViewById(rootView, id);
            if (unsyncedTrainings == null) {
                break missingId;
            }

            // The root must be a LinearLayout, otherwise the cast throws ClassCastException.
            return new TrainingHistoryBinding((LinearLayout) rootView, historyToolbar,
                    notFullyUploaded, notFullyUploadedProgress, reactNativeTrainingHistory,
                    unsyncedTrainings);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
