/*
 * Binds the children of the trends_type_of_training_monthly layout: a loading container, a no-data
 * text, and five numbered pairs of a times TextView and a typeHolderM layout, indexed 0 to 4.
 * Callers inflate with either overload or pass an existing root to bind. bind searches for all
 * twelve children in declaration order and returns an instance only when each one exists, with the
 * root cast to LinearLayout. Otherwise it throws, naming the first missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class TrendsTypeOfTrainingMonthlyBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final RelativeLayout loadingNewHorseTrainingType;

  @NonNull
  public final TextView noDataText;

  /**
   * The times fields and the typeHolderM fields run in parallel from index 0 to 4, and each index
   * has its own id, field, constructor parameter and lookup; there is no array or loop over them.
   */
  @NonNull
  public final TextView times0;

  @NonNull
  public final TextView times1;

  @NonNull
  public final TextView times2;

  @NonNull
  public final TextView times3;

  @NonNull
  public final TextView times4;

  @NonNull
  public final LinearLayout typeHolderM0;

  @NonNull
  public final LinearLayout typeHolderM1;

  @NonNull
  public final LinearLayout typeHolderM2;

  @NonNull
  public final LinearLayout typeHolderM3;

  @NonNull
  public final LinearLayout typeHolderM4;

  /**
   * Parameter order matches field order, and eleven of the twelve child parameters are either
   * TextView or LinearLayout, so swapped arguments would compile unnoticed.
   */
  public TrendsTypeOfTrainingMonthlyBinding(@NonNull LinearLayout root,
      @NonNull RelativeLayout loadingNewHorseTrainingType, @NonNull TextView noDataText,
      @NonNull TextView times0, @NonNull TextView times1, @NonNull TextView times2,
      @NonNull TextView times3, @NonNull TextView times4, @NonNull LinearLayout typeHolderM0,
      @NonNull LinearLayout typeHolderM1, @NonNull LinearLayout typeHolderM2,
      @NonNull LinearLayout typeHolderM3, @NonNull LinearLayout typeHolderM4) {
    this.root = root;
    this.loadingNewHorseTrainingType = loadingNewHorseTrainingType;
    this.noDataText = noDataText;
    this.times0 = times0;
    this.times1 = times1;
    this.times2 = times2;
    this.times3 = times3;
    this.times4 = times4;
    this.typeHolderM0 = typeHolderM0;
    this.typeHolderM1 = typeHolderM1;
    this.typeHolderM2 = typeHolderM2;
    this.typeHolderM3 = typeHolderM3;
    this.typeHolderM4 = typeHolderM4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static TrendsTypeOfTrainingMonthlyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrendsTypeOfTrainingMonthlyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here; the optional addView below is what attaches the view, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.trends_type_of_training_monthly, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrendsTypeOfTrainingMonthlyBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search and keeps the failed id on a break; a layout missing
    // times3 passes the first five checks, the message names the times3 resource, and typeHolderM0
    // to typeHolderM4 are never searched.
    missingId: {
      id = R.id.loadingNewHorseTrainingType;
      RelativeLayout loadingNewHorseTrainingType = ViewBindings.findChildViewById(rootView, id);
      if (loadingNewHorseTrainingType == null) {
        break missingId;
      }

      id = R.id.no_data_text;
      TextView noDataText = ViewBindings.findChildViewById(rootView, id);
      if (noDataText == null) {
        break missingId;
      }

      id = R.id.times0;
      TextView times0 = ViewBindings.findChildViewById(rootView, id);
      if (times0 == null) {
        break missingId;
      }

      id = R.id.times1;
      TextView times1 = ViewBindings.findChildViewById(rootView, id);
      if (times1 == null) {
        break missingId;
      }

      id = R.id.times2;
      TextView times2 = ViewBindings.findChildViewById(rootView, id);
      if (times2 == null) {
        break missingId;
      }

      id = R.id.times3;
      TextView times3 = ViewBindings.findChildViewById(rootView, id);
      if (times3 == null) {
        break missingId;
      }

      id = R.id.times4;
      TextView times4 = ViewBindings.findChildViewById(rootView, id);
      if (times4 == null) {
        break missingId;
      }

      id = R.id.typeHolderM0;
      LinearLayout typeHolderM0 = ViewBindings.findChildViewById(rootView, id);
      if (typeHolderM0 == null) {
        break missingId;
      }

      id = R.id.typeHolderM1;
      LinearLayout typeHolderM1 = ViewBindings.findChildViewById(rootView, id);
      if (typeHolderM1 == null) {
        break missingId;
      }

      id = R.id.typeHolderM2;
      LinearLayout typeHolderM2 = ViewBindings.findChildViewById(rootView, id);
      if (typeHolderM2 == null) {
        break missingId;
      }

      id = R.id.typeHolderM3;
      LinearLayout typeHolderM3 = ViewBindings.findChildViewById(rootView, id);
      if (typeHolderM3 == null) {
        break missingId;
      }

      id = R.id.typeHolderM4;
      LinearLayout typeHolderM4 = ViewBindings.findChildViewById(rootView, id);
      if (typeHolderM4 == null) {
        break missingId;
      }

      // The LinearLayout cast happens after all twelve lookups; a different root type throws
      // ClassCastException even though every child is present.
      return new TrendsTypeOfTrainingMonthlyBinding((LinearLayout) rootView,
          loadingNewHorseTrainingType, noDataText, times0, times1, times2, times3, times4,
          typeHolderM0, typeHolderM1, typeHolderM2, typeHolderM3, typeHolderM4);
    }
    // Runs only after a break from the block above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
