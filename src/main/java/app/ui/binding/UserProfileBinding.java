/*
 * Builds the fragment_user_profile layout, a CoordinatorLayout root with twenty-one required
 * children. These include an app bar, a collapsing toolbar layout, a toolbar, a profile image, two
 * gradient views, and three RecyclerViews for horses, stables and trophies, plus the layouts,
 * icons and texts for adding a horse or a stable. Unlike most bindings in this package, this one
 * has only the three-argument inflate, which creates the tree and passes its root to bind. bind
 * looks up every child in a fixed order and either builds the binding with all of them or throws
 * an exception naming the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import horse.schvung.equilab.R;

public final class UserProfileBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the given root to CoordinatorLayout, so any other root type
     * makes bind fail.
     */
    @NonNull
    public final CoordinatorLayout rootView;

    /**
     * A RelativeLayout container for adding a horse. addHorseIcon is a separate required id, so
     * the layout must contain both.
     */
    @NonNull
    public final RelativeLayout addHorse;

    @NonNull
    public final ImageView addHorseIcon;

    @NonNull
    public final ImageView addStableIcon;

    @NonNull
    public final LinearLayout agriaAndStable;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final TextView findStableTextView;

    /**
     * horse and trophy are LinearLayouts looked up by their own ids, distinct from the horseList
     * and trophyList RecyclerViews.
     */
    @NonNull
    public final LinearLayout horse;

    @NonNull
    public final RecyclerView horseList;

    @NonNull
    public final ImageView noStableIcon;

    /**
     * profileAddStable and profileNoStable are two separate RelativeLayouts, and both must be
     * present for bind to succeed.
     */
    @NonNull
    public final RelativeLayout profileAddStable;

    @NonNull
    public final RelativeLayout profileNoStable;

    @NonNull
    public final TextView profileStableString;

    /**
     * Typed only as FrameLayout; this class does nothing with its contents.
     */
    @NonNull
    public final FrameLayout reactNativePremiumButton;

    @NonNull
    public final RecyclerView stableList;

    @NonNull
    public final LinearLayout trophy;

    @NonNull
    public final RecyclerView trophyList;

    @NonNull
    public final CollapsingToolbarLayout userProfileCollapsingToolbar;

    /**
     * The two gradient fields are typed as plain View, so any view class with the matching id
     * satisfies the lookup.
     */
    @NonNull
    public final View userProfileGradientBottom;

    @NonNull
    public final View userProfileGradientTop;

    @NonNull
    public final ImageView userProfileImage;

    @NonNull
    public final Toolbar userProfileToolbar;

    /**
     * Takes twenty-two arguments in the order bind passes them. Several share a type: three
     * RecyclerViews, three RelativeLayouts, three LinearLayouts, four ImageViews, two TextViews
     * and two Views. Swapping two of the same type still compiles but binds the wrong views.
     */
    public UserProfileBinding(@NonNull CoordinatorLayout rootView,
                               @NonNull RelativeLayout addHorse,
                               @NonNull ImageView addHorseIcon,
                               @NonNull ImageView addStableIcon,
                               @NonNull LinearLayout agriaAndStable,
                               @NonNull AppBarLayout appBar,
                               @NonNull TextView findStableTextView,
                               @NonNull LinearLayout horse,
                               @NonNull RecyclerView horseList,
                               @NonNull ImageView noStableIcon,
                               @NonNull RelativeLayout profileAddStable,
                               @NonNull RelativeLayout profileNoStable,
                               @NonNull TextView profileStableString,
                               @NonNull FrameLayout reactNativePremiumButton,
                               @NonNull RecyclerView stableList,
                               @NonNull LinearLayout trophy,
                               @NonNull RecyclerView trophyList,
                               @NonNull CollapsingToolbarLayout userProfileCollapsingToolbar,
                               @NonNull View userProfileGradientBottom,
                               @NonNull View userProfileGradientTop,
                               @NonNull ImageView userProfileImage,
                               @NonNull Toolbar userProfileToolbar) {
        this.rootView = rootView;
        this.addHorse = addHorse;
        this.addHorseIcon = addHorseIcon;
        this.addStableIcon = addStableIcon;
        this.agriaAndStable = agriaAndStable;
        this.appBar = appBar;
        this.findStableTextView = findStableTextView;
        this.horse = horse;
        this.horseList = horseList;
        this.noStableIcon = noStableIcon;
        this.profileAddStable = profileAddStable;
        this.profileNoStable = profileNoStable;
        this.profileStableString = profileStableString;
        this.reactNativePremiumButton = reactNativePremiumButton;
        this.stableList = stableList;
        this.trophy = trophy;
        this.trophyList = trophyList;
        this.userProfileCollapsingToolbar = userProfileCollapsingToolbar;
        this.userProfileGradientBottom = userProfileGradientBottom;
        this.userProfileGradientTop = userProfileGradientTop;
        this.userProfileImage = userProfileImage;
        this.userProfileToolbar = userProfileToolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Callers must choose the parent and attach flag themselves. Passing the parent with attach
     * false gives the root layout params from it, while attaching happens only through addView
     * below.
     */
    @NonNull
    public static UserProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_user_profile, parent, false);
        if (attachToParent) {
            // With attachToParent true and a null parent, addView throws a NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UserProfileBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // Worked case: if horse_list is missing, the break leaves id at R.id.horse_list and the
        // thirteen lookups after it never run, so only that id is reported even if later views are
        // also absent.
        missingId: {
            id = R.id.add_horse;
            // findChildViewById searches below rootView, not rootView itself. A view with this id
            // but another class fails with ClassCastException at this assignment, not with the
            // NullPointerException at the end.
            RelativeLayout addHorse = ViewBindings.findChildViewById(rootView, id);
            if (addHorse == null) {
                break missingId;
            }

            id = R.id.add_horse_icon;
            ImageView addHorseIcon = ViewBindings.findChildViewById(rootView, id);
            if (addHorseIcon == null) {
                break missingId;
            }

            id = R.id.add_stable_icon;
            ImageView addStableIcon = ViewBindings.findChildViewById(rootView, id);
            if (addStableIcon == null) {
                break missingId;
            }

            id = R.id.agriaAndStable;
            LinearLayout agriaAndStable = ViewBindings.findChildViewById(rootView, id);
            if (agriaAndStable == null) {
                break missingId;
            }

            id = R.id.app_bar;
            // Same app_bar id name as in other layouts, but looked up only within this tree, so
            // other layouts do not affect it.
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.find_stable_text_view;
            TextView findStableTextView = ViewBindings.findChildViewById(rootView, id);
            if (findStableTextView == null) {
                break missingId;
            }

            id = R.id.horse;
            LinearLayout horse = ViewBindings.findChildViewById(rootView, id);
            if (horse == null) {
                break missingId;
            }

            id = R.id.horse_list;
            RecyclerView horseList = ViewBindings.findChildViewById(rootView, id);
            if (horseList == null) {
                break missingId;
            }

            id = R.id.no_stable_icon;
            ImageView noStableIcon = ViewBindings.findChildViewById(rootView, id);
            if (noStableIcon == null) {
                break missingId;
            }

            id = R.id.profile_add_stable;
            RelativeLayout profileAddStable = ViewBindings.findChildViewById(rootView, id);
            if (profileAddStable == null) {
                break missingId;
            }

            id = R.id.profile_no_stable;
            RelativeLayout profileNoStable = ViewBindings.findChildViewById(rootView, id);
            if (profileNoStable == null) {
                break missingId;
            }

            id = R.id.profile_stable_string;
            TextView profileStableString = ViewBindings.findChildViewById(rootView, id);
            if (profileStableString == null) {
                break missingId;
            }

            id = R.id.react_native_premium_button;
            FrameLayout reactNativePremiumButton = ViewBindings.findChildViewById(rootView, id);
            if (reactNativePremiumButton == null) {
                break missingId;
            }

            id = R.id.stable_list;
            RecyclerView stableList = ViewBindings.findChildViewById(rootView, id);
            if (stableList == null) {
                break missingId;
            }

            id = R.id.trophy;
            LinearLayout trophy = ViewBindings.findChildViewById(rootView, id);
            if (trophy == null) {
                break missingId;
            }

            id = R.id.trophy_list;
            RecyclerView trophyList = ViewBindings.findChildViewById(rootView, id);
            if (trophyList == null) {
                break missingId;
            }

            id = R.id.user_profile_collapsingtoolbar;
            // Typed as the Material CollapsingToolbarLayout; a plain layout with this id would
            // fail at the assignment.
            CollapsingToolbarLayout userProfileCollapsingToolbar = ViewBindings.findChildViewById(rootView, id);
            if (userProfileCollapsingToolbar == null) {
                break missingId;
            }

            id = R.id.user_profile_gradient_bottom;
            // Declared as View, so only the absence of the id can make this lookup fail.
            View userProfileGradientBottom = ViewBindings.findChildViewById(rootView, id);
            if (userProfileGradientBottom == null) {
                break missingId;
            }

            id = R.id.user_profile_gradient_top;
            View userProfileGradientTop = ViewBindings.findChildViewById(rootView, id);
            if (userProfileGradientTop == null) {
                break missingId;
            }

            id = R.id.user_profile_image;
            ImageView userProfileImage = ViewBindings.findChildViewById(rootView, id);
            if (userProfileImage == null) {
                break missingId;
            }

            id = R.id.user_profile_toolbar;
            Toolbar userProfileToolbar = ViewBindings.findChildViewById(rootView, id);
            if (userProfileToolbar == null) {
                break missingId;
            }

            // Reached only after all twenty-one children were found; the root cast is the last
            // check that can still throw.
            return new UserProfileBinding((CoordinatorLayout) rootView, addHorse, addHorseIcon,
                    addStableIcon, agriaAndStable, appBar, findStableTextView, horse, horseList,
                    noStableIcon, profileAddStable, profileNoStable, profileStableString,
                    reactNativePremiumButton, stableList, trophy, trophyList,
                    userProfileCollapsingToolbar, userProfileGradientBottom, userProfileGradientTop,
                    userProfileImage, userProfileToolbar);
        }
        // getResourceName gives the full resource name of whichever id the failed lookup left
        // behind.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
