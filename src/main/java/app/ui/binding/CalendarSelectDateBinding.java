/*
 * Holds typed references to the views of the calendar date-selection screen: a CoordinatorLayout
 * root, an app bar, a toolbar, a next button and a frame layout. The inflate overloads build the
 * view tree from the layout resource and hand its root to bind. bind finds each child by id and
 * either builds the holder or throws, naming the first absent id. Every field is final and set
 * once in the constructor, so a binding keeps pointing at the tree it was bound to.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

public final class CalendarSelectDateBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar calendarSelectDateToolbar;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final FrameLayout reactNativeCalendarSelectDate;

  public CalendarSelectDateBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull Toolbar calendarSelectDateToolbar,
      @NonNull Button nextButton, @NonNull FrameLayout reactNativeCalendarSelectDate) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.calendarSelectDateToolbar = calendarSelectDateToolbar;
    this.nextButton = nextButton;
    this.reactNativeCalendarSelectDate = reactNativeCalendarSelectDate;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalendarSelectDateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarSelectDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take layout params from the parent
    // while attachment happens just below; if attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_calendar_select_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarSelectDateBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // When a lookup returns null, break leaves the block with id still holding that lookup's id;
    // e.g. if next_button is absent, app_bar and the toolbar were already found and the message
    // names next_button.
    missingId: {
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.calendar_select_date_toolbar;
      Toolbar calendarSelectDateToolbar = ViewBindings.findChildViewById(rootView, id);
      if (calendarSelectDateToolbar == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.react_native_calendar_select_date;
      FrameLayout reactNativeCalendarSelectDate = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeCalendarSelectDate == null) {
        break missingId;
      }

      // The cast requires the root to be a CoordinatorLayout; any other root type throws
      // ClassCastException, even after every child was found.
      return new CalendarSelectDateBinding((CoordinatorLayout) rootView, appBar,
          calendarSelectDateToolbar, nextButton, reactNativeCalendarSelectDate);
    }
    // getResourceName gives the full name in the form package:id/next_button, so the message says
    // exactly which child the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
