/*
 * Gives typed access to three views of an intro layout (two buttons and an image) under a
 * RelativeLayout root. Only bind is offered, so the caller must already hold an inflated view and
 * pass in its root; bind finds each child by ID in order and throws an exception naming the first
 * one missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class IntroChangeLocationBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final Button changeLocationButton;

  @NonNull
  public final ImageView stableCenterChangeImage;

  @NonNull
  public final Button lockPositionChangeButton;

  /**
   * Stores the three views as given; bind checks that each exists before calling it.
   */
  public IntroChangeLocationBinding(@NonNull RelativeLayout rootView,
      @NonNull Button changeLocationButton, @NonNull ImageView stableCenterChangeImage,
      @NonNull Button lockPositionChangeButton) {
    this.rootView = rootView;
    this.changeLocationButton = changeLocationButton;
    this.stableCenterChangeImage = stableCenterChangeImage;
    this.lockPositionChangeButton = lockPositionChangeButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no inflate overloads, this is the only way to build an instance, from a view tree the
   * caller has already created.
   */
  @NonNull
  public static IntroChangeLocationBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to the missing ID; success
    // reaches the return.
    missingId: {
      id = R.id.intro_change_location;
      Button changeLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (changeLocationButton == null) {
        break missingId;
      }

      id = R.id.intro_imagesetstablecenter_change;
      ImageView stableCenterChangeImage = ViewBindings.findChildViewById(rootView, id);
      if (stableCenterChangeImage == null) {
        break missingId;
      }

      id = R.id.intro_lockposition_change;
      Button lockPositionChangeButton = ViewBindings.findChildViewById(rootView, id);
      if (lockPositionChangeButton == null) {
        break missingId;
      }

      // The view passed to bind must itself be a RelativeLayout, because the root is cast rather
      // than looked up.
      return new IntroChangeLocationBinding((RelativeLayout) rootView, changeLocationButton,
          stableCenterChangeImage, lockPositionChangeButton);
    }
    // Reached only through a break, so id is the first ID not found; its resource name goes into
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
