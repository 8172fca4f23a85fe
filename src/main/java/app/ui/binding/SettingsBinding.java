/*
 * Builds the activity_settings layout, a LinearLayout root with six required children: a version
 * text, a RecyclerView, a nested LinearLayout, an overlay RelativeLayout, a toolbar and a
 * ProgressBar. inflate creates the tree and passes its root to bind, which looks up the children
 * in a fixed order and hands them with the root to the constructor. A binding exists only when
 * every child was found. Otherwise bind throws a NullPointerException naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class SettingsBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    /**
     * Only holds the view; nothing in this class sets its text.
     */
    @NonNull
    public final TextView appVersion;

    @NonNull
    public final RecyclerView settingList;

    /**
     * A LinearLayout child found by the settingListLinear id, separate from rootView although both
     * have the same type.
     */
    @NonNull
    public final LinearLayout settingListLinear;

    @NonNull
    public final RelativeLayout settingsOverlay;

    @NonNull
    public final Toolbar settingsToolbar;

    @NonNull
    public final ProgressBar testProgress;

    /**
     * Arguments must follow the field order used by bind. The three layout types here differ, so a
     * swap between them fails to compile.
     */
    public SettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView appVersion,
            @NonNull RecyclerView settingList, @NonNull LinearLayout settingListLinear,
            @NonNull RelativeLayout settingsOverlay, @NonNull Toolbar settingsToolbar,
            @NonNull ProgressBar testProgress) {
        this.rootView = rootView;
        this.appVersion = appVersion;
        this.settingList = settingList;
        this.settingListLinear = settingListLinear;
        this.settingsOverlay = settingsOverlay;
        this.settingsToolbar = settingsToolbar;
        this.testProgress = testProgress;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with a null parent, so nothing is attached and the root gets no layout params
        // from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        // A true attachToParent with a null parent throws a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // Lookup order is app_version, settingList, settingListLinear, settingsOverlay,
        // settings_toolbar, testProgress. For example, if settingsOverlay is absent, id keeps
        // R.id.settingsOverlay, the last two lookups are skipped and that id is reported.
        missingId: {
            id = R.id.app_version;
            TextView appVersion = ViewBindings.findChildViewById(rootView, id);
            if (appVersion == null) {
                break missingId;
            }

            id = R.id.settingList;
            // findChildViewById searches below rootView, not rootView itself, so the root's own id
            // would not match here.
            RecyclerView settingList = ViewBindings.findChildViewById(rootView, id);
            if (settingList == null) {
                break missingId;
            }

            id = R.id.settingListLinear;
            LinearLayout settingListLinear = ViewBindings.findChildViewById(rootView, id);
            if (settingListLinear == null) {
                break missingId;
            }

            id = R.id.settingsOverlay;
            RelativeLayout settingsOverlay = ViewBindings.findChildViewById(rootView, id);
            if (settingsOverlay == null) {
                break missingId;
            }

            id = R.id.settings_toolbar;
            Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
            if (settingsToolbar == null) {
                break missingId;
            }

            id = R.id.testProgress;
            ProgressBar testProgress = ViewBindings.findChildViewById(rootView, id);
            if (testProgress == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout, even after all
            // six lookups succeed.
            return new SettingsBinding((LinearLayout) rootView, appVersion, settingList,
                    settingListLinear, settingsOverlay, settingsToolbar, testProgress);
        }
        // getResourceName turns the numeric id back into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
