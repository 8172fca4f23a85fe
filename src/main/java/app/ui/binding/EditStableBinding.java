/*
 * Binds the edit-stable screen's layout to typed fields. Both inflate methods inflate the layout
 * and pass its root to bind. bind finds ten views in a fixed order and either builds the binding
 * or throws a NullPointerException naming the first absent id. The constructor only stores what
 * bind found, so a binding from bind or inflate has every field set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class EditStableBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Field named exactly like its id, StableViewSettings, capital letter included.
   */
  @NonNull
  public final CardView StableViewSettings;

  /**
   * Holds the view with id backButtonMyStable.
   */
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final RelativeLayout changeStableLocation;

  @NonNull
  public final ImageView finishButton;

  @NonNull
  public final ProgressBar progressBarTop;

  @NonNull
  public final TextView stableLocationDescription;

  @NonNull
  public final TextView trainingHistoryToolName;

  /**
   * Holds the spinner with id usersettings_stable_access. stableName and stableNotes below
   * likewise hold the usersettings_stable_name and usersettings_stable_notes views.
   */
  @NonNull
  public final Spinner stableAccess;

  @NonNull
  public final EditText stableName;

  @NonNull
  public final EditText stableNotes;

  /**
   * Argument order must match the call at the end of bind. backButtonMyStable and finishButton are
   * both ImageView, and stableLocationdescription and trainingHistoryToolName are both TextView,
   * so swapping either pair would compile unnoticed.
   */
  public EditStableBinding(@NonNull LinearLayout rootView, @NonNull CardView StableViewSettings,
      @NonNull ImageView backButtonMyStable, @NonNull RelativeLayout changeStableLocation,
      @NonNull ImageView finishButton, @NonNull ProgressBar progressBarTop,
      @NonNull TextView stableLocationdescription, @NonNull TextView trainingHistoryToolName,
      @NonNull Spinner usersettingsStableAccess, @NonNull EditText usersettingsStableName,
      @NonNull EditText usersettingsStableNotes) {
    this.rootView = rootView;
    this.StableViewSettings = StableViewSettings;
    this.backButton = backButtonMyStable;
    this.changeStableLocation = changeStableLocation;
    this.finishButton = finishButton;
    this.progressBarTop = progressBarTop;
    this.stableLocationDescription = stableLocationdescription;
    this.trainingHistoryToolName = trainingHistoryToolName;
    this.stableAccess = usersettingsStableAccess;
    this.stableName = usersettingsStableName;
    this.stableNotes = usersettingsStableNotes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditStableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditStableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards makes inflate return the layout's
    // root rather than parent. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_edit_stable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each found view must match its declared local type, or the assignment throws
   * ClassCastException.
   */
  @NonNull
  public static EditStableBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.StableViewSettings;
      CardView StableViewSettings = ViewBindings.findChildViewById(rootView, id);
      if (StableViewSettings == null) {
        break missingId;
      }

      id = R.id.backButtonMyStable;
      ImageView backButtonMyStable = ViewBindings.findChildViewById(rootView, id);
      if (backButtonMyStable == null) {
        break missingId;
      }

      id = R.id.changeStableLocation;
      RelativeLayout changeStableLocation = ViewBindings.findChildViewById(rootView, id);
      if (changeStableLocation == null) {
        break missingId;
      }

      id = R.id.finishButton;
      ImageView finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.progressBarTop;
      ProgressBar progressBarTop = ViewBindings.findChildViewById(rootView, id);
      if (progressBarTop == null) {
        break missingId;
      }

      id = R.id.stable_locationdescription;
      TextView stableLocationdescription = ViewBindings.findChildViewById(rootView, id);
      if (stableLocationdescription == null) {
        break missingId;
      }

      // The same id name is also looked up by EditHorseBinding. Each binding searches only below
      // its own root, so the two do not collide.
      id = R.id.trainingHistoryToolName;
      TextView trainingHistoryToolName = ViewBindings.findChildViewById(rootView, id);
      if (trainingHistoryToolName == null) {
        break missingId;
      }

      id = R.id.usersettings_stable_access;
      Spinner usersettingsStableAccess = ViewBindings.findChildViewById(rootView, id);
      if (usersettingsStableAccess == null) {
        break missingId;
      }

      id = R.id.usersettings_stable_name;
      EditText usersettingsStableName = ViewBindings.findChildViewById(rootView, id);
      if (usersettingsStableName == null) {
        break missingId;
      }

      id = R.id.usersettings_stable_notes;
      EditText usersettingsStableNotes = ViewBindings.findChildViewById(rootView, id);
      if (usersettingsStableNotes == null) {
        break missingId;
      }

      // rootView must itself be a LinearLayout, or this cast throws after all ten lookups succeed.
      return new EditStableBinding((LinearLayout) rootView, StableViewSettings, backButtonMyStable,
          changeStableLocation, finishButton, progressBarTop, stableLocationdescription,
          trainingHistoryToolName, usersettingsStableAccess, usersettingsStableName,
          usersettingsStableNotes);
    }
    // Reached only through a break. id still holds the first id that was not found, and
    // getResourceName turns it into package:id/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
