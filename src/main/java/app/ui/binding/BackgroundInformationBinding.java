/*
 * Builds the activity_background_information layout and collects its required views into one
 * object. inflate creates the view tree and hands its root to bind, which looks up eight children
 * in a fixed order and passes them with the root to the constructor. bind can also be called on a
 * tree that was inflated elsewhere. A caller either gets a binding with every field filled or an
 * exception naming the first view that was absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

public final class BackgroundInformationBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind only builds this object when the given root really is a
     * LinearLayout.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final Button actionButton;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final TextView body;

    @NonNull
    public final TextView contactText;

    @NonNull
    public final TextView dontKillMyAppText;

    @NonNull
    public final ImageView image;

    @NonNull
    public final Toolbar informationBackgroundToolbar;

    @NonNull
    public final TextView titleBackground;

    /**
     * Stores the views as given and checks nothing, so the non-null fields depend on bind having
     * found every view.
     */
    public BackgroundInformationBinding(@NonNull LinearLayout rootView,
            @NonNull Button actionButton, @NonNull AppBarLayout appBar, @NonNull TextView body,
            @NonNull TextView contactText, @NonNull TextView dontKillMyAppText,
            @NonNull ImageView image, @NonNull Toolbar informationBackgroundToolbar,
            @NonNull TextView titleBackground) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.appBar = appBar;
        this.body = body;
        this.contactText = contactText;
        this.dontKillMyAppText = dontKillMyAppText;
        this.image = image;
        this.informationBackgroundToolbar = informationBackgroundToolbar;
        this.titleBackground = titleBackground;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument inflate with a null parent and no attaching, so the root gets no
     * layout params from any parent.
     */
    @NonNull
    public static BackgroundInformationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BackgroundInformationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater give the root layout params
        // from that parent, while adding it is left to the step below.
        View root = inflater.inflate(R.layout.activity_background_information, parent, false);
        // With attachToParent true and a null parent, addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BackgroundInformationBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // Any break jumps past the return at the end of this block straight to the code that
        // builds the error message.
        missingId: {
            id = R.id.actionbutton;
            // findChildViewById searches below rootView, not rootView itself, and returns null
            // when no view with this id is found.
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.app_bar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.body;
            TextView body = ViewBindings.findChildViewById(rootView, id);
            if (body == null) {
                break missingId;
            }

            id = R.id.contact_text;
            TextView contactText = ViewBindings.findChildViewById(rootView, id);
            if (contactText == null) {
                break missingId;
            }

            id = R.id.dontkillmyapp_text;
            TextView dontKillMyAppText = ViewBindings.findChildViewById(rootView, id);
            if (dontKillMyAppText == null) {
                break missingId;
            }

            // Unlike the other lookups, this id comes from a library's R class rather than the
            // app's R.
            id = com.appsflyer.R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.information_background_toolbar;
            Toolbar informationBackgroundToolbar = ViewBindings.findChildViewById(rootView, id);
            if (informationBackgroundToolbar == null) {
                break missingId;
            }

            id = R.id.title_background;
            TextView titleBackground = ViewBindings.findChildViewById(rootView, id);
            if (titleBackground == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout, even when all
            // eight children were found.
            return new BackgroundInformationBinding((LinearLayout) rootView, actionButton, appBar,
                    body, contactText, dontKillMyAppText, image, informationBackgroundToolbar,
                    titleBackground);
        }
        // For example, if the body lookup failed, the message names the body id and the five
        // lookups after it never ran.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
