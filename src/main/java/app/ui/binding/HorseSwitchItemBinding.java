/*
 * Wraps the three views of a horse switch item under a RelativeLayout root: a name text and two
 * images. There is no inflate method here, so the caller passes an already inflated view to bind.
 * bind resolves the children or throws an exception naming the first missing id.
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

public final class HorseSwitchItemBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind requires the given root to be a RelativeLayout and casts it.
     */
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final TextView horseName;

    @NonNull
    public final ImageView imageProfile;

    @NonNull
    public final ImageView switchIcon;

    public HorseSwitchItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView horseName,
            @NonNull ImageView imageProfile, @NonNull ImageView switchIcon) {
        this.rootView = rootView;
        this.horseName = horseName;
        this.imageProfile = imageProfile;
        this.switchIcon = switchIcon;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HorseSwitchItemBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // Lookups run in the order horse_name, imageProfile, switch_icon. Only the first missing
        // one is reported, because the break skips the rest.
        missingId: {
            id = R.id.horse_name;
            TextView horseName = ViewBindings.findChildViewById(rootView, id);
            if (horseName == null) {
                break missingId;
            }

            id = R.id.imageProfile;
            ImageView imageProfile = ViewBindings.findChildViewById(rootView, id);
            if (imageProfile == null) {
                break missingId;
            }

            id = R.id.switch_icon;
            ImageView switchIcon = ViewBindings.findChildViewById(rootView, id);
            if (switchIcon == null) {
                break missingId;
            }

            // All three children were found at this point, but the cast still throws
            // ClassCastException if the root is not a RelativeLayout.
            return new HorseSwitchItemBinding((RelativeLayout) rootView, horseName, imageProfile,
                    switchIcon);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
