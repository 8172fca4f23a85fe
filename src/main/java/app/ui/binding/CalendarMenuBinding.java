/*
 * Builds the activity_calendar_menu layout, whose root is a CoordinatorLayout, and binds three
 * required children: an app bar, a toolbar and a FrameLayout. inflate creates the tree and passes
 * its root to bind. bind resolves the children in a fixed order and either returns a fully filled
 * binding or throws an exception naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

public final class CalendarMenuBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the given root to CoordinatorLayout, so a tree with any
     * other root type fails there.
     */
    @NonNull
    public final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final Toolbar calendarMenuToolbar;

    @NonNull
    public final FrameLayout reactNativeCalendarMenu;

    public CalendarMenuBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
            @NonNull Toolbar calendarMenuToolbar, @NonNull FrameLayout reactNativeCalendarMenu) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.calendarMenuToolbar = calendarMenuToolbar;
        this.reactNativeCalendarMenu = reactNativeCalendarMenu;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CalendarMenuBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attachToParent false, so the new tree is returned
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CalendarMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_calendar_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CalendarMenuBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // Worked case: if app_bar is found but calendar_menu_toolbar is not, the break leaves id
        // at R.id.calendar_menu_toolbar. react_native_calendar_menu is then never looked up, and
        // the exception names the toolbar id.
        missingId: {
            id = R.id.app_bar;
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.calendar_menu_toolbar;
            Toolbar calendarMenuToolbar = ViewBindings.findChildViewById(rootView, id);
            if (calendarMenuToolbar == null) {
                break missingId;
            }

            id = R.id.react_native_calendar_menu;
            // findChildViewById searches below rootView, not rootView itself, and yields null when
            // no view with this id is there.
            FrameLayout reactNativeCalendarMenu = ViewBindings.findChildViewById(rootView, id);
            if (reactNativeCalendarMenu == null) {
                break missingId;
            }

            return new CalendarMenuBinding((CoordinatorLayout) rootView, appBar, calendarMenuToolbar,
                    reactNativeCalendarMenu);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
