/*
 * Builds the information_text_card layout, a CardView holding a text TextView and a title
 * TextView. inflate creates the tree and hands it to bind. bind looks up both views and either
 * returns the binding or throws an exception naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import butterknife.R;

/**
 * In this file the simple name R means the imported butterknife.R, so the view ids in bind are
 * read from that class, not from the app's R.
 */
public final class InformationTextCardBinding implements ViewBinding {
    @NonNull
    public final CardView rootView;

    @NonNull
    public final TextView text;

    @NonNull
    public final TextView title;

    public InformationTextCardBinding(@NonNull CardView rootView, @NonNull TextView text,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.text = text;
        this.title = title;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static InformationTextCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InformationTextCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout id is written with the fully qualified app R class because plain R already
        // refers to the import.
        View root = inflater.inflate(horse.schvung.equilab.R.layout.information_text_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind does the view lookups, so an inflated tree that lacks text or title fails there
        // rather than here.
        return bind(root);
    }

    @NonNull
    public static InformationTextCardBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only when both text and title were found; the cast throws if the root is not
            // a CardView.
            return new InformationTextCardBinding((CardView) rootView, text, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
