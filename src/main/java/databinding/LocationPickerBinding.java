/*
 * Gives typed access to the location picker layout's views. Both inflate overloads inflate the
 * layout unattached, add the root to the parent only on request, and hand it to bind. bind looks
 * up the confirm button, then the toolbar, and throws if either is absent, naming its id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Binding for location_picker: a toolbar, the map fragment (looked up by the activity as R.id.map)
 * and a confirm button.
 */
public final class LocationPickerBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final Toolbar toolbar;

  public LocationPickerBinding(@NonNull LinearLayout rootView, @NonNull Button confirmButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the inflated layout as the returned root; the parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.location_picker, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationPickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new LocationPickerBinding((LinearLayout) rootView, confirmButton, toolbar);
    }
    // Reached only through a break, so id holds the failed lookup, e.g. R.id.toolbar when only the
    // button was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
