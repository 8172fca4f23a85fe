/*
 * Holds typed references to the views of the training details screen: a toolbar, a tab strip with
 * a ViewPager2, and views named for premium and non-premium states. inflate expands
 * activity_training_details and hands the root to bind. bind checks eight ids in a fixed order and
 * returns a binding only when all exist. Otherwise it throws an exception naming the first missing
 * id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import horse.schvung.equilab.R;

/**
 * Generated ViewBinding class for {@code activity_training_details.xml}.
 */
public final class TrainingDetailsBinding implements ViewBinding
{
    public final LinearLayout rootView;

    public final TextView nonPremiumDescription;

    public final RelativeLayout nonPremiumView;

    /**
     * Found under R.id.training_details_premium_button_frame, a longer id than the field name
     * suggests.
     */
    public final FrameLayout premiumButtonFrame;

    public final FrameLayout reactNativePremiumBanner;

    public final MaterialButton specialTrainingButton;

    /**
     * The tab layout, toolbar and view pager fields are found under ids with the training_details_
     * prefix, but the constructor receives them as tabLayout, toolbar and viewPager.
     */
    public final TabLayout trainingDetailsTabLayout;

    public final Toolbar trainingDetailsToolbar;

    public final ViewPager2 trainingDetailsViewPager;

    /**
     * Parameter order differs from field declaration order: reactNativePremiumBanner and
     * specialTrainingButton come before premiumButtonFrame. bind passes arguments in this exact
     * order.
     */
    public TrainingDetailsBinding(final LinearLayout rootView,
                                  final TextView nonPremiumDescription,
                                  final RelativeLayout nonPremiumView,
                                  final FrameLayout reactNativePremiumBanner,
                                  final MaterialButton specialTrainingButton,
                                  final FrameLayout premiumButtonFrame, final TabLayout tabLayout,
                                  final Toolbar toolbar, final ViewPager2 viewPager)
    {
        this.rootView = rootView;
        this.nonPremiumDescription = nonPremiumDescription;
        this.nonPremiumView = nonPremiumView;
        this.reactNativePremiumBanner = reactNativePremiumBanner;
        this.specialTrainingButton = specialTrainingButton;
        this.premiumButtonFrame = premiumButtonFrame;
        this.trainingDetailsTabLayout = tabLayout;
        this.trainingDetailsToolbar = toolbar;
        this.trainingDetailsViewPager = viewPager;
    }

    /**
     * @return The root view of this instance.
     */
    @NonNull @Override public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static TrainingDetailsBinding bind(@NonNull final View rootView)
    {
        // i holds the id of the current lookup, so the failure path names the first missing view.
        int i;

        // Lookup order is the non-premium description and view, the banner, the button, the frame,
        // then tabs, toolbar and pager.
        i = R.id.non_premium_description;

        final TextView nonPremiumDescription =
                (TextView) ViewBindings.findChildViewById(rootView, i);
        if (nonPremiumDescription != null)
        {
            i = R.id.non_premium_view;

            final RelativeLayout nonPremiumView =
                    (RelativeLayout) ViewBindings.findChildViewById(rootView, i);
            if (nonPremiumView != null)
            {
                i = R.id.react_native_premium_banner;

                final FrameLayout reactNativePremiumBanner =
                        (FrameLayout) ViewBindings.findChildViewById(rootView, i);
                if (reactNativePremiumBanner != null)
                {
                    i = R.id.special_training_button;

                    final MaterialButton specialTrainingButton =
                            (MaterialButton) ViewBindings.findChildViewById(rootView, i);
                    if (specialTrainingButton != null)
                    {
                        i = R.id.training_details_premium_button_frame;

                        final FrameLayout premiumButtonFrame =
                                (FrameLayout) ViewBindings.findChildViewById(rootView, i);
                        if (premiumButtonFrame != null)
                        {
                            i = R.id.training_details_tab_layout;

                            final TabLayout tabLayout =
                                    (TabLayout) ViewBindings.findChildViewById(rootView, i);
                            if (tabLayout != null)
                            {
                                i = R.id.training_details_toolbar;

                                final Toolbar toolbar =
                                        (Toolbar) ViewBindings.findChildViewById(rootView, i);
                                if (toolbar != null)
                                {
                                    i = R.id.training_details_view_pager;

                                    final ViewPager2 viewPager =
                                            (ViewPager2) ViewBindings.findChildViewById(rootView, i);
                                    if (viewPager != null)
                                    {
                                        // The cast requires a LinearLayout root; another root type
                                        // throws a ClassCastException rather than the missing-view
                                        // error.
                                        return new TrainingDetailsBinding((LinearLayout) rootView,
                                                nonPremiumDescription, nonPremiumView,
                                                reactNativePremiumBanner, specialTrainingButton,
                                                premiumButtonFrame, tabLayout, toolbar, viewPager);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If the pager were absent, i would be R.id.training_details_view_pager and the message
        // would name that resource.
        final String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static TrainingDetailsBinding inflate(@NonNull final LayoutInflater inflater)
    {
        // Inflates without a parent, so the root gets no parent layout parameters and stays
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TrainingDetailsBinding inflate(@NonNull final LayoutInflater inflater,
                                                 @Nullable final ViewGroup parent,
                                                 final boolean attachToParent)
    {
        // attachToRoot is false, so the returned view is the layout root that bind expects.
        final View root = inflater.inflate(
                R.layout.activity_training_details, parent, false);
        if (attachToParent)
        {
            // Attachment is manual; attachToParent true with a null parent throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }
}
