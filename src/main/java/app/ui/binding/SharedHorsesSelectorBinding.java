/*
 * Holds typed references to the four required views of the activity_shared_horses_selector layout
 * under a LinearLayout root. inflate creates the tree and hands its root to bind. bind looks up
 * horse_list, loading_overlay, no_shared_horses and toolbar in that order, and throws a
 * NullPointerException naming the first one that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class SharedHorsesSelectorBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RecyclerView horseList;

  @NonNull
  public final RelativeLayout loadingOverlay;

  @NonNull
  public final TextView noSharedHorses;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Assigns the views without checks; only bind verifies that each view exists.
   */
  public SharedHorsesSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView horseList, @NonNull RelativeLayout loadingOverlay,
      @NonNull TextView noSharedHorses, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.horseList = horseList;
    this.loadingOverlay = loadingOverlay;
    this.noSharedHorses = noSharedHorses;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SharedHorsesSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout attributes on the inflated root are not turned into layout
    // params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SharedHorsesSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_shared_horses_selector, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SharedHorsesSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before every lookup, so a break leaves it holding the missing view's id. For
    // example, if only no_shared_horses is absent, horse_list and loading_overlay are found first
    // and the message then names no_shared_horses.
    missingId: {
      id = R.id.horse_list;
      RecyclerView horseList = ViewBindings.findChildViewById(rootView, id);
      if (horseList == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      RelativeLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.no_shared_horses;
      TextView noSharedHorses = ViewBindings.findChildViewById(rootView, id);
      if (noSharedHorses == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root passed in must be a LinearLayout for this cast to succeed.
      return new SharedHorsesSelectorBinding((LinearLayout) rootView, horseList, loadingOverlay,
          noSharedHorses, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
