/*
 * Holds typed references to the views of the select-training-types screen: two ImageViews, a
 * FrameLayout and a Toolbar under a CoordinatorLayout root. inflate builds
 * R.layout.activity_select_training_types and hands the root to bind, which checks the four
 * children in order and either constructs the holder or throws naming the first missing id.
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

public final class SelectTrainingTypesBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final ImageView leftButton;

  @NonNull
  public final FrameLayout reactNativeSelectTrainingTypes;

  @NonNull
  public final ImageView rightButton;

  @NonNull
  public final Toolbar toolbar;

  public SelectTrainingTypesBinding(@NonNull CoordinatorLayout rootLayout,
      @NonNull ImageView leftButton, @NonNull FrameLayout reactNativeSelectTrainingTypes,
      @NonNull ImageView rightButton, @NonNull Toolbar toolbar) {
    this.rootLayout = rootLayout;
    this.leftButton = leftButton;
    this.reactNativeSelectTrainingTypes = reactNativeSelectTrainingTypes;
    this.rightButton = rightButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootLayout;
  }

  /**
   * Inflates without a parent and without attaching; the caller adds getRoot to a container
   * itself.
   */
  @NonNull
  public static SelectTrainingTypesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectTrainingTypesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout attributes resolve against it, but the root is added
    // by hand; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_select_training_types, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectTrainingTypesBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its id before the lookup, so a break leaves id naming the view that was
    // not found.
    missingId: {
      id = R.id.leftButtonSelectTrainingTypes;
      ImageView leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.react_native_select_training_types;
      FrameLayout reactNativeSelectTrainingTypes = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeSelectTrainingTypes == null) {
        break missingId;
      }

      id = R.id.rightButtonSelectTrainingTypes;
      ImageView rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.select_training_types_toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Returned only when all four views exist; rootView must be a CoordinatorLayout or the cast
      // throws ClassCastException.
      return new SelectTrainingTypesBinding((CoordinatorLayout) rootView, leftButton,
          reactNativeSelectTrainingTypes, rightButton, toolbar);
    }
    // getResourceName converts the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
