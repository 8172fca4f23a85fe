/*
 * Inflates or wraps the after-training layout and keeps its two required children in final fields:
 * the training content, wrapped in a nested EditTrainingBinding, and a loading overlay. Both
 * inflate overloads end in bind. bind looks up each child in turn and either builds the binding or
 * throws, naming the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class AfterTrainingBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  /**
   * This field holds a nested binding, not a bare view, so the content's own children are reached
   * through it.
   */
  @NonNull
  public final EditTrainingBinding activityAfterTrainingContent;

  @NonNull
  public final RelativeLayout overlayAfterTrainingLoading;

  public AfterTrainingBinding(@NonNull RelativeLayout rootView,
      @NonNull EditTrainingBinding activityAfterTrainingContent,
      @NonNull RelativeLayout overlayAfterTrainingLoading) {
    this.rootView = rootView;
    this.activityAfterTrainingContent = activityAfterTrainingContent;
    this.overlayAfterTrainingLoading = overlayAfterTrainingLoading;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AfterTrainingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AfterTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView afterwards keeps inflate returning the inflated root
    // rather than the parent. When attachToParent is true, parent must be non-null, since addView
    // is called on it directly.
    View root = inflater.inflate(R.layout.activity_after_training, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AfterTrainingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      id = R.id.activity_after_training_content;
      View activityAfterTrainingContent = ViewBindings.findChildViewById(rootView, id);
      if (activityAfterTrainingContent == null) {
        break missingId;
      }
      // The nested bind runs before the overlay is checked. Anything EditTrainingBinding.bind
      // throws therefore surfaces before a missing overlay could be reported.
      EditTrainingBinding binding_activityAfterTrainingContent = EditTrainingBinding.bind(activityAfterTrainingContent);

      id = R.id.overlay_after_training_loading;
      RelativeLayout overlayAfterTrainingLoading = ViewBindings.findChildViewById(rootView, id);
      if (overlayAfterTrainingLoading == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout. Any other root type throws
      // ClassCastException here.
      return new AfterTrainingBinding((RelativeLayout) rootView,
          binding_activityAfterTrainingContent, overlayAfterTrainingLoading);
    }
    // getResourceName gives the qualified name. With the overlay absent, the message ends in
    // "horse.schvung.equilab:id/overlay_after_training_loading".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
