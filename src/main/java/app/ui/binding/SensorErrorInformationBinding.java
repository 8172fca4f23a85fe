/*
 * Builds the activity_sensor_error_information layout, a LinearLayout root with a toolbar and a
 * second LinearLayout named sensorErrorsLayout. inflate creates the tree and passes its root to
 * bind. bind resolves both children and either returns a filled binding or throws an exception
 * naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class SensorErrorInformationBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final Toolbar pulToolbar;

    /**
     * A required child LinearLayout; it is a separate view from rootView even though both have the
     * same type.
     */
    @NonNull
    public final LinearLayout sensorErrorsLayout;

    public SensorErrorInformationBinding(@NonNull LinearLayout rootView, @NonNull Toolbar pulToolbar,
            @NonNull LinearLayout sensorErrorsLayout) {
        this.rootView = rootView;
        this.pulToolbar = pulToolbar;
        this.sensorErrorsLayout = sensorErrorsLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SensorErrorInformationBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, so the returned tree has no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SensorErrorInformationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; whether the root is added to it is decided
        // by attachToParent below.
        View root = inflater.inflate(R.layout.activity_sensor_error_information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SensorErrorInformationBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // If pul_toolbar is missing, the exception names it and sensor_errors_layout is never
        // looked up. If only sensor_errors_layout is missing, id holds that id instead.
        missingId: {
            id = R.id.pul_toolbar;
            Toolbar pulToolbar = ViewBindings.findChildViewById(rootView, id);
            if (pulToolbar == null) {
                break missingId;
            }

            id = R.id.sensor_errors_layout;
            LinearLayout sensorErrorsLayout = ViewBindings.findChildViewById(rootView, id);
            if (sensorErrorsLayout == null) {
                break missingId;
            }

            // Casting the root to LinearLayout throws ClassCastException for any other root type.
            return new SensorErrorInformationBinding((LinearLayout) rootView, pulToolbar,
                    sensorErrorsLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
