/*
 * Holds typed references to the views of the start_training_react_fragment layout, whose root is a
 * CoordinatorLayout rather than the LinearLayout used by the other bindings here. The
 * three-argument inflate is its only inflate method, so callers always choose a parent and whether
 * to attach. bind looks up five ids in order and throws a NullPointerException naming the first
 * one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

public final class StartTrainingReactBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Typed as a ProgressBar and found under R.id.dialog_horse_pic.
   */
  @NonNull
  public final ProgressBar dialogHorsePic;

  @NonNull
  public final LinearLayout loadingLink;

  /**
   * FrameLayout found under R.id.react_native_start_training; this binding only locates it and
   * places nothing in it.
   */
  @NonNull
  public final FrameLayout reactNativeStartTraining;

  @NonNull
  public final Toolbar toolbar;

  public StartTrainingReactBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ProgressBar dialogHorsePic,
      @NonNull LinearLayout loadingLink, @NonNull FrameLayout reactNativeStartTraining,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.dialogHorsePic = dialogHorsePic;
    this.loadingLink = loadingLink;
    this.reactNativeStartTraining = reactNativeStartTraining;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartTrainingReactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches here; passing parent only supplies layout params for the
    // root.
    View root = inflater.inflate(R.layout.start_training_react_fragment, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartTrainingReactBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block is left early by a break, with id set to the lookup that failed; reaching the
    // return means all five views were found.
    missingId: {
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.dialog_horse_pic;
      ProgressBar dialogHorsePic = ViewBindings.findChildViewById(rootView, id);
      if (dialogHorsePic == null) {
        break missingId;
      }

      id = R.id.loading_link;
      LinearLayout loadingLink = ViewBindings.findChildViewById(rootView, id);
      if (loadingLink == null) {
        break missingId;
      }

      id = R.id.react_native_start_training;
      FrameLayout reactNativeStartTraining = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeStartTraining == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires a CoordinatorLayout root, so binding a view of another type fails here
      // after the lookups succeed.
      return new StartTrainingReactBinding((CoordinatorLayout) rootView, appBar, dialogHorsePic,
          loadingLink, reactNativeStartTraining, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
