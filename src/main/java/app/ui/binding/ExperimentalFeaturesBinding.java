/*
 * Holds typed references to the views of the activity_experimental_features layout, so callers can
 * reach its three switches, two body texts, the containers and the toolbar without repeated id
 * lookups. Callers either inflate the layout through one of the two inflate methods or pass an
 * already inflated root to bind. Both routes end in bind, which finds each view by id beneath the
 * root and passes them all to the constructor. The fields are final, so one binding stays tied to
 * the view tree it was built from. If any expected view is absent, bind throws instead of
 * returning a partial binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ExperimentalFeaturesBinding implements ViewBinding {
    /**
     * Root of the layout, returned by getRoot; bind casts the passed view to LinearLayout, so a
     * root of any other type makes bind throw ClassCastException once all lookups have succeeded.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final TextView afterTrainingBody;

    @NonNull
    public final Switch afterTrainingSwitch;

    @NonNull
    public final RelativeLayout containerTrailsBeta;

    @NonNull
    public final LinearLayout experimentalFeatureView;

    @NonNull
    public final Switch researchGroupSwitch;

    @NonNull
    public final Toolbar toolbarIntegrations;

    @NonNull
    public final TextView trailsBetaBody;

    @NonNull
    public final Switch trailsBetaSwitch;

    /**
     * Stores the given views and does no lookup or null check of its own, so a caller that skips
     * bind must supply matching views from one tree itself.
     */
    public ExperimentalFeaturesBinding(@NonNull LinearLayout rootView,
            @NonNull TextView afterTrainingBody, @NonNull Switch afterTrainingSwitch,
            @NonNull RelativeLayout containerTrailsBeta, @NonNull LinearLayout experimentalFeatureView,
            @NonNull Switch researchGroupSwitch, @NonNull Toolbar toolbarIntegrations,
            @NonNull TextView trailsBetaBody, @NonNull Switch trailsBetaSwitch) {
        this.rootView = rootView;
        this.afterTrainingBody = afterTrainingBody;
        this.afterTrainingSwitch = afterTrainingSwitch;
        this.containerTrailsBeta = containerTrailsBeta;
        this.experimentalFeatureView = experimentalFeatureView;
        this.researchGroupSwitch = researchGroupSwitch;
        this.toolbarIntegrations = toolbarIntegrations;
        this.trailsBetaBody = trailsBetaBody;
        this.trailsBetaSwitch = trailsBetaSwitch;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ExperimentalFeaturesBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is
        // returned detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ExperimentalFeaturesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root, and
        // attaching is left false and done below by addView, so the inflater returns the layout
        // root and not the parent; when attachToParent is true, parent must be non-null because
        // addView is called on it.
        View root = inflater.inflate(R.layout.activity_experimental_features, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ExperimentalFeaturesBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // The labeled block is the single exit for failures: each break skips the constructor call
        // and falls through to the throw, with id still holding the id that was not found; lookups
        // run in a fixed order, so when several views are missing only the first in this order is
        // reported.
        missingId: {
            id = R.id.after_training_body;
            // findChildViewById searches the views beneath rootView and returns null when the id
            // is absent instead of throwing, which is what the null checks rely on.
            TextView afterTrainingBody = ViewBindings.findChildViewById(rootView, id);
            if (afterTrainingBody == null) {
                break missingId;
            }

            id = R.id.afterTrainingSwitch;
            Switch afterTrainingSwitch = ViewBindings.findChildViewById(rootView, id);
            if (afterTrainingSwitch == null) {
                break missingId;
            }

            id = R.id.containerTrailsBeta;
            RelativeLayout containerTrailsBeta = ViewBindings.findChildViewById(rootView, id);
            if (containerTrailsBeta == null) {
                break missingId;
            }

            id = R.id.experimental_feature_view;
            LinearLayout experimentalFeatureView = ViewBindings.findChildViewById(rootView, id);
            if (experimentalFeatureView == null) {
                break missingId;
            }

            id = R.id.researchGroupSwitch;
            Switch researchGroupSwitch = ViewBindings.findChildViewById(rootView, id);
            if (researchGroupSwitch == null) {
                break missingId;
            }

            id = R.id.toolbar_integrations;
            Toolbar toolbarIntegrations = ViewBindings.findChildViewById(rootView, id);
            if (toolbarIntegrations == null) {
                break missingId;
            }

            id = R.id.trails_beta_body;
            TextView trailsBetaBody = ViewBindings.findChildViewById(rootView, id);
            if (trailsBetaBody == null) {
                break missingId;
            }

            id = R.id.trailsBetaSwitch;
            Switch trailsBetaSwitch = ViewBindings.findChildViewById(rootView, id);
            if (trailsBetaSwitch == null) {
                break missingId;
            }

            return new ExperimentalFeaturesBinding((LinearLayout) rootView, afterTrainingBody,
                    afterTrainingSwitch, containerTrailsBeta, experimentalFeatureView,
                    researchGroupSwitch, toolbarIntegrations, trailsBetaBody, trailsBetaSwitch);
        }
        // getResourceName turns the numeric id into its full name in package:id/entry form, so a
        // missing trailsBetaSwitch yields a message ending in :id/trailsBetaSwitch.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means bind never returns a binding with a null view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
