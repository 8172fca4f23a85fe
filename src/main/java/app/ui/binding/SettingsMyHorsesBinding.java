/*
 * Holds the root LinearLayout of the my-horses settings screen and twelve child views: buttons,
 * two recycler lists, progress bars, text views, a toolbar and overlay layouts. inflate builds the
 * layout and passes its root to bind, which looks up each child by id in a fixed order and throws
 * on the first one missing. The constructor is called only when all twelve are found. Several
 * fields have names unlike the ids they are bound from, so the constructor's parameter-to-field
 * mapping shows which view a field refers to.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class SettingsMyHorsesBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Bound from the view with id addNewHorseSettings.
   */
  @NonNull
  public final Button addHorseButton;

  /**
   * Bound from the view with id choose_stable.
   */
  @NonNull
  public final Button chooseStableButton;

  @NonNull
  public final RecyclerView horseRecyclerListSettings;

  /**
   * Holds the view with id horseRecyclerListSettingsShared, the second recycler list;
   * horseRecyclerListSettings is the other one.
   */
  @NonNull
  public final RecyclerView horsesList;

  /**
   * Holds the text view with id no_shared_horses.
   */
  @NonNull
  public final TextView emptyView;

  @NonNull
  public final LinearLayout noStable;

  @NonNull
  public final Button noStableHiddenLayer;

  @NonNull
  public final RelativeLayout overlayAreaSettings;

  @NonNull
  public final ProgressBar progressMyHorses;

  /**
   * Holds the progress bar with id progressSharedHorses, which is separate from progressMyHorses.
   */
  @NonNull
  public final ProgressBar loadingView;

  /**
   * Holds the text view with id stableText.
   */
  @NonNull
  public final TextView stableTitle;

  @NonNull
  public final Toolbar toolbarSettingsMyHorses;

  /**
   * Six parameters keep the layout id names but are stored under different field names. Both
   * RecyclerView parameters share a type, and so do both ProgressBar parameters, so swapping
   * either pair still compiles and only shows up as the wrong view at runtime.
   */
  public SettingsMyHorsesBinding(@NonNull LinearLayout rootView,
      @NonNull Button addNewHorseSettings, @NonNull Button chooseStable,
      @NonNull RecyclerView horseRecyclerListSettings,
      @NonNull RecyclerView horseRecyclerListSettingsShared, @NonNull TextView noSharedHorses,
      @NonNull LinearLayout noStable, @NonNull Button noStableHiddenLayer,
      @NonNull RelativeLayout overlayAreaSettings, @NonNull ProgressBar progressMyHorses,
      @NonNull ProgressBar progressSharedHorses, @NonNull TextView stableText,
      @NonNull Toolbar toolbarSettingsMyHorses) {
    this.rootView = rootView;
    this.addHorseButton = addNewHorseSettings;
    this.chooseStableButton = chooseStable;
    this.horseRecyclerListSettings = horseRecyclerListSettings;
    this.horsesList = horseRecyclerListSettingsShared;
    this.emptyView = noSharedHorses;
    this.noStable = noStable;
    this.noStableHiddenLayer = noStableHiddenLayer;
    this.overlayAreaSettings = overlayAreaSettings;
    this.progressMyHorses = progressMyHorses;
    this.loadingView = progressSharedHorses;
    this.stableTitle = stableText;
    this.toolbarSettingsMyHorses = toolbarSettingsMyHorses;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsMyHorsesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsMyHorsesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added to parent only when asked; attachToParent true
    // with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_settings_my_horses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsMyHorsesBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // The twelve lookups run in a fixed order; e.g. if only overlayAreaSettings is absent, the
    // first seven succeed, break leaves id set to R.id.overlayAreaSettings, and the last four are
    // never searched.
    missingId: {
      id = R.id.addNewHorseSettings;
      Button addNewHorseSettings = ViewBindings.findChildViewById(rootView, id);
      if (addNewHorseSettings == null) {
        break missingId;
      }

      id = R.id.choose_stable;
      Button chooseStable = ViewBindings.findChildViewById(rootView, id);
      if (chooseStable == null) {
        break missingId;
      }

      id = R.id.horseRecyclerListSettings;
      RecyclerView horseRecyclerListSettings = ViewBindings.findChildViewById(rootView, id);
      if (horseRecyclerListSettings == null) {
        break missingId;
      }

      id = R.id.horseRecyclerListSettingsShared;
      RecyclerView horseRecyclerListSettingsShared = ViewBindings.findChildViewById(rootView, id);
      if (horseRecyclerListSettingsShared == null) {
        break missingId;
      }

      id = R.id.no_shared_horses;
      TextView noSharedHorses = ViewBindings.findChildViewById(rootView, id);
      if (noSharedHorses == null) {
        break missingId;
      }

      id = R.id.no_stable;
      LinearLayout noStable = ViewBindings.findChildViewById(rootView, id);
      if (noStable == null) {
        break missingId;
      }

      id = R.id.noStableHiddenLayer;
      Button noStableHiddenLayer = ViewBindings.findChildViewById(rootView, id);
      if (noStableHiddenLayer == null) {
        break missingId;
      }

      id = R.id.overlayAreaSettings;
      RelativeLayout overlayAreaSettings = ViewBindings.findChildViewById(rootView, id);
      if (overlayAreaSettings == null) {
        break missingId;
      }

      id = R.id.progressMyHorses;
      ProgressBar progressMyHorses = ViewBindings.findChildViewById(rootView, id);
      if (progressMyHorses == null) {
        break missingId;
      }

      id = R.id.progressSharedHorses;
      ProgressBar progressSharedHorses = ViewBindings.findChildViewById(rootView, id);
      if (progressSharedHorses == null) {
        break missingId;
      }

      id = R.id.stableText;
      TextView stableText = ViewBindings.findChildViewById(rootView, id);
      if (stableText == null) {
        break missingId;
      }

      id = R.id.toolbar_settings_my_horses;
      Toolbar toolbarSettingsMyHorses = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSettingsMyHorses == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout, and the found views are passed in the constructor's
      // parameter order.
      return new SettingsMyHorsesBinding((LinearLayout) rootView, addNewHorseSettings,
          chooseStable, horseRecyclerListSettings, horseRecyclerListSettingsShared, noSharedHorses,
          noStable, noStableHiddenLayer, overlayAreaSettings, progressMyHorses,
          progressSharedHorses, stableText, toolbarSettingsMyHorses);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
