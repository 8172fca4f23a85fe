/*
 * Binds four views of an intro layout under a RelativeLayout root: two buttons, an image and a
 * card. It has no inflate methods, so a caller passes the root of a view tree it already holds to
 * bind, which finds each child by ID in order. The first missing ID stops the lookups and is
 * reported by name in an exception, so a returned binding never has a null field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class IntroStableBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final Button chooseStableButton;

  @NonNull
  public final ImageView stableCenterImage;

  @NonNull
  public final Button lockPositionButton;

  @NonNull
  public final CardView zoomToViewStablesCard;

  /**
   * Keeps the views it is handed without checks; bind confirms each was found before calling it.
   */
  public IntroStableBinding(@NonNull RelativeLayout rootView, @NonNull Button chooseStableButton,
      @NonNull ImageView stableCenterImage, @NonNull Button lockPositionButton,
      @NonNull CardView zoomToViewStablesCard) {
    this.rootView = rootView;
    this.chooseStableButton = chooseStableButton;
    this.stableCenterImage = stableCenterImage;
    this.lockPositionButton = lockPositionButton;
    this.zoomToViewStablesCard = zoomToViewStablesCard;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * The only way to build an instance; it works on a view tree the caller has already created.
   */
  @NonNull
  public static IntroStableBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks out of this block and leaves its ID in id for the error path.
    missingId: {
      id = R.id.intro_choose_stable;
      Button chooseStableButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseStableButton == null) {
        break missingId;
      }

      id = R.id.intro_imagesetstablecenter;
      ImageView stableCenterImage = ViewBindings.findChildViewById(rootView, id);
      if (stableCenterImage == null) {
        break missingId;
      }

      id = R.id.intro_lockposition;
      Button lockPositionButton = ViewBindings.findChildViewById(rootView, id);
      if (lockPositionButton == null) {
        break missingId;
      }

      id = R.id.zoomToViewStables;
      // Found by ID anywhere under the root like the other views, but kept as a CardView.
      CardView zoomToViewStablesCard = ViewBindings.findChildViewById(rootView, id);
      if (zoomToViewStablesCard == null) {
        break missingId;
      }

      // All four views exist here; the cast requires the view given to bind to be a
      // RelativeLayout.
      return new IntroStableBinding((RelativeLayout) rootView, chooseStableButton, stableCenterImage,
          lockPositionButton, zoomToViewStablesCard);
    }
    // id names the first lookup that returned null, and getResourceName turns it into readable
    // text for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
