/*
 * Holds typed references to the views of the training comparison screen: an app bar, three chip
 * labels, a toolbar, a RadarChart from the charting library, a card and several text labels.
 * inflate expands activity_training_comparator and passes the root to bind. bind resolves each
 * child in a fixed nested order and throws on the first missing id. container is the only field
 * taken without a lookup; it is the root itself, so both fields point at the same LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.RadarChart;
import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

/**
 * Generated ViewBinding class for {@code activity_training_comparator.xml}.
 */
public final class TrainingComparatorBinding implements ViewBinding
{
    public final LinearLayout rootView;

    public final AppBarLayout appBar;

    /**
     * The chip ids use a capital B, chip_Button, chip_Button1 and chip_Button2, and all three are
     * plain TextViews.
     */
    public final TextView chipButton;

    public final TextView chipButton1;

    public final TextView chipButton2;

    public final Toolbar compareToolbar;

    /**
     * Set to the root view itself in bind, so container and rootView are always the same object.
     */
    public final LinearLayout container;

    /**
     * Bound to R.id.radar_Chart; a view under that id that is not a RadarChart throws a
     * ClassCastException in bind.
     */
    public final RadarChart radarChart;

    public final TextView text;

    public final TextView title;

    public final TextView titleDescription;

    public final CardView trainingComparatorCardView;

    public final TextView vsTextView;

    /**
     * Parameter order differs from field order: radarChart follows compareToolbar, and container
     * comes just before vsTextView. bind supplies the arguments by position in this order.
     */
    public TrainingComparatorBinding(final LinearLayout rootView, final AppBarLayout appBar,
                                     final TextView chipButton, final TextView chipButton1,
                                     final TextView chipButton2, final Toolbar compareToolbar,
                                     final RadarChart radarChart, final TextView text,
                                     final TextView title, final TextView titleDescription,
                                     final CardView trainingComparatorCardView,
                                     final LinearLayout container, final TextView vsTextView)
    {
        this.rootView = rootView;
        this.appBar = appBar;
        this.chipButton = chipButton;
        this.chipButton1 = chipButton1;
        this.chipButton2 = chipButton2;
        this.compareToolbar = compareToolbar;
        this.radarChart = radarChart;
        this.text = text;
        this.title = title;
        this.titleDescription = titleDescription;
        this.trainingComparatorCardView = trainingComparatorCardView;
        this.container = container;
        this.vsTextView = vsTextView;
    }

    /**
     * @return The root view of this instance.
     */
    @NonNull @Override public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static TrainingComparatorBinding bind(@NonNull final View rootView)
    {
        // i is overwritten before every lookup, so a failure reports the view whose lookup
        // returned null.
        int i;

        // Lookups run app bar, chips, toolbar, chart, text, title, description, card, then
        // vs_TextView. Only the first missing id in that order is reported.
        i = R.id.app_bar;

        final AppBarLayout appBar =
                (AppBarLayout) ViewBindings.findChildViewById(rootView, i);
        if (appBar != null)
        {
            i = R.id.chip_Button;

            final TextView chipButton =
                    (TextView) ViewBindings.findChildViewById(rootView, i);
            if (chipButton != null)
            {
                i = R.id.chip_Button1;

                final TextView chipButton1 =
                        (TextView) ViewBindings.findChildViewById(rootView, i);
                if (chipButton1 != null)
                {
                    i = R.id.chip_Button2;

                    final TextView chipButton2 =
                            (TextView) ViewBindings.findChildViewById(rootView, i);
                    if (chipButton2 != null)
                    {
                        i = R.id.compareToolbar;

                        final Toolbar compareToolbar =
                                (Toolbar) ViewBindings.findChildViewById(rootView, i);
                        if (compareToolbar != null)
                        {
                            i = R.id.radar_Chart;

                            final RadarChart radarChart =
                                    (RadarChart) ViewBindings.findChildViewById(rootView, i);
                            if (radarChart != null)
                            {
                                // text and title take their ids from butterknife.R.id rather than
                                // R.id, so the layout must declare those same ids for
                                // these lookups to succeed.
                                i = butterknife.R.id.text;

                                final TextView text =
                                        (TextView) ViewBindings.findChildViewById(rootView, i);
                                if (text != null)
                                {
                                    i = butterknife.R.id.title;

                                    final TextView title =
                                            (TextView) ViewBindings.findChildViewById(rootView, i);
                                    if (title != null)
                                    {
                                        // After the butterknife ids, lookups return to the app's
                                        // own R.id for the remaining views.
                                        i = R.id.title_description;

                                        final TextView titleDescription =
                                                (TextView) ViewBindings.findChildViewById(
                                                        rootView, i);
                                        if (titleDescription != null)
                                        {
                                            i = R.id.training_comparator_cardView;

                                            final CardView trainingComparatorCardView =
                                                    (CardView) ViewBindings.findChildViewById(
                                                            rootView, i);
                                            if (trainingComparatorCardView != null)
                                            {
                                                // Taken by cast, not by lookup, so this step never
                                                // fails and leaves i unchanged; a root that is not a
                                                // LinearLayout throws a ClassCastException here.
                                                final LinearLayout container =
                                                        (LinearLayout) rootView;

                                                i = R.id.vs_TextView;

                                                final TextView vsTextView =
                                                        (TextView) ViewBindings.findChildViewById(
                                                                rootView, i);
                                                // Only when this last lookup succeeds is a binding
                                                // returned.
                                                if (vsTextView != null)
                                                {
                                                    return new TrainingComparatorBinding(
                                                            (LinearLayout) rootView, appBar,
                                                            chipButton, chipButton1, chipButton2,
                                                            compareToolbar, radarChart, text, title,
                                                            titleDescription,
                                                            trainingComparatorCardView, container,
                                                            vsTextView);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If, say, the card were missing, i would be R.id.training_comparator_cardView and the
        // message would name it.
        final String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static TrainingComparatorBinding inflate(@NonNull final LayoutInflater inflater)
    {
        // No parent is given, so the root gets no layout parameters from a parent and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TrainingComparatorBinding inflate(@NonNull final LayoutInflater inflater,
                                                    @Nullable final ViewGroup parent,
                                                    final boolean attachToParent)
    {
        // Inflating with attachToRoot false returns the layout root for bind rather than parent.
        final View root = inflater.inflate(
                R.layout.activity_training_comparator, parent, false);
        if (attachToParent)
        {
            // Attachment is manual; attachToParent true requires a non-null parent, or this throws
            // a NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }
}
