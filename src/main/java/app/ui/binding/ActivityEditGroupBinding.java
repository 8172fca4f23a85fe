/*
 * Holds typed references to the views of the activity_edit_group layout, so callers can reach them
 * without doing their own lookups. Either inflate overload ends in bind, and bind can also take a
 * root view inflated elsewhere. bind looks up each required child by id and either builds an
 * instance with a CoordinatorLayout root or throws, so every instance it returns has all four
 * children set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ActivityEditGroupBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView doneButton;

  @NonNull
  public final Toolbar editGroupToolbar;

  @NonNull
  public final FrameLayout reactNativeEditGroup;

  public ActivityEditGroupBinding(@NonNull CoordinatorLayout root, @NonNull ImageView backButton,
      @NonNull ImageView doneButton, @NonNull Toolbar editGroupToolbar,
      @NonNull FrameLayout reactNativeEditGroup) {
    this.root = root;
    this.backButton = backButton;
    this.doneButton = doneButton;
    this.editGroupToolbar = editGroupToolbar;
    this.reactNativeEditGroup = reactNativeEditGroup;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityEditGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attachment happens only through the addView
    // below, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_edit_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditGroupBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first absent view;
    // for example, if backButton is found but doneButton is missing, the exception names the
    // doneButton resource.
    missingId: {
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.doneButton;
      ImageView doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.edit_group_toolbar;
      Toolbar editGroupToolbar = ViewBindings.findChildViewById(rootView, id);
      if (editGroupToolbar == null) {
        break missingId;
      }

      id = R.id.react_native_edit_group;
      FrameLayout reactNativeEditGroup = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeEditGroup == null) {
        break missingId;
      }

      // The cast requires the root to be a CoordinatorLayout; any other root type throws
      // ClassCastException here even when all four children exist.
      return new ActivityEditGroupBinding((CoordinatorLayout) rootView, backButton, doneButton,
          editGroupToolbar, reactNativeEditGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
