/*
 * Holds typed references to the views of the energy screen: two image controls, an expandable
 * information area, a tool-name label and a column of value TextViews. inflate expands
 * activity_energy and passes the root to bind. bind resolves sixteen children in a fixed nested
 * order and returns a binding only when every one is present. Otherwise it throws an exception
 * naming the first id it could not find. Callers then write their values straight into the public
 * TextView fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Generated ViewBinding class for {@code activity_energy.xml}.
 */
public final class EnergyBinding implements ViewBinding
{
    public final LinearLayout rootView;

    /**
     * backButtonEnergy and informationEnergy are ImageViews found under ids of the same names, so
     * click listeners attach to image views.
     */
    public final ImageView backButtonEnergy;

    public final ImageView informationEnergy;

    /**
     * Found under R.id.more_information, a snake_case id unlike the camelCase ids used for most
     * other views in this layout.
     */
    public final RelativeLayout moreInformation;

    /**
     * Bound to R.id.trainingHistoryToolName, an id that keeps the same spelling as the field.
     */
    public final TextView trainingHistoryToolName;

    /**
     * Every field ending in Value is bound to an id starting with value, with the words swapped:
     * birthDateValue to R.id.valueBirthDate, mjValue to R.id.valueMJ, seValue to R.id.valueSE.
     */
    public final TextView birthDateValue;

    public final TextView fosValue;

    public final TextView horseTypeValue;

    public final TextView horseWeightValue;

    /**
     * kalValue, mjValue and magValue are separate TextViews, found under R.id.valueKal,
     * R.id.valueMJ and R.id.valueMag respectively.
     */
    public final TextView kalValue;

    public final TextView mjValue;

    public final TextView magValue;

    public final TextView proteinValue;

    /**
     * riderWeightValue, horseWeightValue and toolsWeightValue are three distinct labels, found
     * under valueRiderWeight, valueHorseWeight and valueToolsWeight.
     */
    public final TextView riderWeightValue;

    public final TextView seValue;

    public final TextView tsValue;

    public final TextView toolsWeightValue;

    /**
     * Seventeen parameters in the same order bind uses when calling; swapping two TextView
     * parameters would compile but put each value into the other label.
     */
    public EnergyBinding(final LinearLayout rootView, final ImageView backButtonEnergy,
                         final ImageView informationEnergy,
                         final RelativeLayout moreInformation,
                         final TextView trainingHistoryToolName,
                         final TextView birthDateValue, final TextView fosValue,
                         final TextView horseTypeValue, final TextView horseWeightValue,
                         final TextView kalValue, final TextView mjValue, final TextView magValue,
                         final TextView proteinValue, final TextView riderWeightValue,
                         final TextView seValue, final TextView tsValue,
                         final TextView toolsWeightValue)
    {
        this.rootView = rootView;
        this.backButtonEnergy = backButtonEnergy;
        this.informationEnergy = informationEnergy;
        this.moreInformation = moreInformation;
        this.trainingHistoryToolName = trainingHistoryToolName;
        this.birthDateValue = birthDateValue;
        this.fosValue = fosValue;
        this.horseTypeValue = horseTypeValue;
        this.horseWeightValue = horseWeightValue;
        this.kalValue = kalValue;
        this.mjValue = mjValue;
        this.magValue = magValue;
        this.proteinValue = proteinValue;
        this.riderWeightValue = riderWeightValue;
        this.seValue = seValue;
        this.tsValue = tsValue;
        this.toolsWeightValue = toolsWeightValue;
    }

    /**
     * @return The root view of this instance.
     */
    @NonNull @Override public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static EnergyBinding bind(@NonNull final View rootView)
    {
        // i is reassigned before each lookup, so when the chain breaks it holds the id that
        // failed.
        int i;

        // Lookups run from backButtonEnergy down to valueToolsWeight. If several views are
        // missing, only the first in this order is reported.
        i = R.id.backButtonEnergy;

        final ImageView backButtonEnergy =
                (ImageView) ViewBindings.findChildViewById(rootView, i);
        if (backButtonEnergy != null)
        {
            i = R.id.informationEnergy;

            final ImageView informationEnergy =
                    (ImageView) ViewBindings.findChildViewById(rootView, i);
            if (informationEnergy != null)
            {
                i = R.id.more_information;

                final RelativeLayout moreInformation =
                        (RelativeLayout) ViewBindings.findChildViewById(rootView, i);
                if (moreInformation != null)
                {
                    i = R.id.trainingHistoryToolName;

                    final TextView trainingHistoryToolName =
                            (TextView) ViewBindings.findChildViewById(rootView, i);
                    if (trainingHistoryToolName != null)
                    {
                        // The value labels are looked up alphabetically by id: BirthDate, Fos,
                        // HorseType, HorseWeight, Kal, MJ, Mag, Protein, RiderWeight, SE, TS,
                        // ToolsWeight.
                        i = R.id.valueBirthDate;

                        final TextView birthDateValue =
                                (TextView) ViewBindings.findChildViewById(rootView, i);
                        if (birthDateValue != null)
                        {
                            i = R.id.valueFos;

                            final TextView fosValue =
                                    (TextView) ViewBindings.findChildViewById(rootView, i);
                            if (fosValue != null)
                            {
                                i = R.id.valueHorseType;

                                final TextView horseTypeValue =
                                        (TextView) ViewBindings.findChildViewById(rootView, i);
                                if (horseTypeValue != null)
                                {
                                    i = R.id.valueHorseWeight;

                                    final TextView horseWeightValue =
                                            (TextView) ViewBindings.findChildViewById(rootView, i);
                                    if (horseWeightValue != null)
                                    {
                                        i = R.id.valueKal;

                                        // A view with this id that is not a TextView makes the
                                        // cast throw a ClassCastException instead of the
                                        // missing-view error.
                                        final TextView kalValue =
                                                (TextView) ViewBindings.findChildViewById(rootView,
                                                        i);
                                        if (kalValue != null)
                                        {
                                            i = R.id.valueMJ;

                                            final TextView mjValue =
                                                    (TextView) ViewBindings.findChildViewById(
                                                            rootView, i);
                                            if (mjValue != null)
                                            {
                                                i = R.id.valueMag;

                                                final TextView magValue =
                                                        (TextView) ViewBindings.findChildViewById(
                                                                rootView, i);
                                                if (magValue != null)
                                                {
                                                    i = R.id.valueProtein;

                                                    final TextView proteinValue =
                                                            (TextView) ViewBindings.findChildViewById(
                                                                    rootView, i);
                                                    if (proteinValue != null)
                                                    {
                                                        i = R.id.valueRiderWeight;

                                                        final TextView riderWeightValue =
                                                                (TextView) ViewBindings.findChildViewById(
                                                                        rootView, i);
                                                        if (riderWeightValue != null)
                                                        {
                                                            i = R.id.valueSE;

                                                            final TextView seValue =
                                                                    (TextView) ViewBindings.findChildViewById(
                                                                            rootView, i);
                                                            if (seValue != null)
                                                            {
                                                                i = R.id.valueTS;

                                                                final TextView tsValue =
                                                                        (TextView) ViewBindings.findChildViewById(
                                                                                rootView, i);
                                                                if (tsValue != null)
                                                                {
                                                                    // Last lookup in the chain; success here is the only
                                                                    // path to a returned binding.
                                                                    i = R.id.valueToolsWeight;

                                                                    final TextView toolsWeightValue =
                                                                            (TextView) ViewBindings.findChildViewById(
                                                                                    rootView, i);
                                                                    if (toolsWeightValue != null)
                                                                    {
                                                                        // The cast demands a LinearLayout root; a layout
                                                                        // whose root is another ViewGroup throws a
                                                                        // ClassCastException here.
                                                                        return new EnergyBinding(
                                                                                (LinearLayout) rootView,
                                                                                backButtonEnergy,
                                                                                informationEnergy,
                                                                                moreInformation,
                                                                                trainingHistoryToolName,
                                                                                birthDateValue,
                                                                                fosValue,
                                                                                horseTypeValue,
                                                                                horseWeightValue,
                                                                                kalValue,
                                                                                mjValue,
                                                                                magValue,
                                                                                proteinValue,
                                                                                riderWeightValue,
                                                                                seValue,
                                                                                tsValue,
                                                                                toolsWeightValue);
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
                        }
                    }
                }
            }
        }
        // For example, if valueProtein is absent, the checks for the five later ids never run, i
        // is still R.id.valueProtein, and the message names that resource.
        final String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static EnergyBinding inflate(@NonNull final LayoutInflater inflater)
    {
        // Uses no parent and no attachment, so the root gets no layout parameters derived from a
        // parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EnergyBinding inflate(@NonNull final LayoutInflater inflater,
                                        @Nullable final ViewGroup parent,
                                        final boolean attachToParent)
    {
        // attachToRoot is always false here, so the inflater returns the layout root that bind
        // needs rather than parent.
        final View root = inflater.inflate(
                R.layout.activity_energy, parent, false);
        if (attachToParent)
        {
            // Manual attachment after inflation; attachToParent true with a null parent throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }
}
