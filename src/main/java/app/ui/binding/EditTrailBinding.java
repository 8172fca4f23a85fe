/*
 * Holds typed references to the five views of the edit-trail screen, so callers use fields instead
 * of repeated id lookups. inflate builds the view tree from activity_edit_trail and passes its
 * root to bind. bind finds each required child by id in a fixed order and stops at the first one
 * that is absent. bind can also be called on a root that was inflated elsewhere.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Generated ViewBinding class for {@code activity_edit_trail.xml}.
 */
public final class EditTrailBinding implements ViewBinding
{
    public final LinearLayout rootView;

    public final FrameLayout editTrailLayout;

    public final RelativeLayout loadingLayout;

    public final Toolbar reactBaseToolbar;

    public final Button saveButton;

    /**
     * The parameter named toolbar is stored in reactBaseToolbar. bind passes its arguments by
     * position in exactly this order, so any reordering here must be mirrored there.
     */
    public EditTrailBinding(final LinearLayout rootView, final FrameLayout editTrailLayout,
                            final RelativeLayout loadingLayout, final Toolbar toolbar,
                            final Button saveButton)
    {
        this.rootView = rootView;
        this.editTrailLayout = editTrailLayout;
        this.loadingLayout = loadingLayout;
        this.reactBaseToolbar = toolbar;
        this.saveButton = saveButton;
    }

    /**
     * @return The root view of this instance.
     */
    @NonNull @Override public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static EditTrailBinding bind(@NonNull final View rootView)
    {
        // i always holds the id of the lookup just attempted, so the failure path below can report
        // which view was missing.
        int i;

        i = R.id.edit_trail_layout;

        final FrameLayout editTrailLayout =
                (FrameLayout) ViewBindings.findChildViewById(rootView, i);
        if (editTrailLayout != null)
        {
            // loadingLayout is bound to id 'loading', which does not follow the field name.
            i = R.id.loading;

            final RelativeLayout loadingLayout =
                    (RelativeLayout) ViewBindings.findChildViewById(rootView, i);
            if (loadingLayout != null)
            {
                i = R.id.react_base_toolbar;

                final Toolbar toolbar =
                        (Toolbar) ViewBindings.findChildViewById(rootView, i);
                if (toolbar != null)
                {
                    i = R.id.save_button;

                    final Button saveButton =
                            (Button) ViewBindings.findChildViewById(rootView, i);
                    if (saveButton != null)
                    {
                        return new EditTrailBinding((LinearLayout) rootView, editTrailLayout,
                                loadingLayout, toolbar, saveButton);
                    }
                }
            }
        }
        // Reached only after a null lookup; if the toolbar were absent, i would be
        // R.id.react_base_toolbar and the message would name that resource.
        final String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static EditTrailBinding inflate(@NonNull final LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EditTrailBinding inflate(@NonNull final LayoutInflater inflater,
                                           @Nullable final ViewGroup parent,
                                           final boolean attachToParent)
    {
        // Passing parent with attachToRoot false lets the root take layout parameters from parent
        // while still returning the layout's own root to bind.
        final View root = inflater.inflate(
                R.layout.activity_edit_trail, parent, false);
        if (attachToParent)
        {
            // With attachToParent true and a null parent, this call throws a NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }
}
