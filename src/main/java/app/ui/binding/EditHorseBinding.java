/*
 * Binds the edit-horse screen's layout to typed fields, so callers reach each view without their
 * own id lookups. A caller either inflates the layout through one of the two inflate methods,
 * which both end in bind, or passes an already inflated root straight to bind. bind looks up
 * thirty named views in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names it. Otherwise it hands every view to the constructor, which
 * stores them in final fields. A binding built through bind therefore has no null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Holds one final reference per view plus the root. Nothing is reassigned after construction, so a
 * binding stays tied to the single view tree it was built from.
 */
public final class EditHorseBinding implements ViewBinding {
  /**
   * Top-level view of the layout, returned by getRoot. Every other field holds a view that bind
   * found below it.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final RelativeLayout categorySelector;

  /**
   * Holds the view with id btn_stable_selector, not stable_selector. The view with id
   * stable_selector is kept in stableSelector further down.
   */
  @NonNull
  public final RelativeLayout stableSection;

  @NonNull
  public final TextView categoryText;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final ImageView extraInfo;

  @NonNull
  public final TextView equipmentWeightLabel;

  @NonNull
  public final ImageView horseHead;

  @NonNull
  public final TextView idealWeightLabel;

  @NonNull
  public final EditText birthDateText;

  @NonNull
  public final EditText breedInput;

  @NonNull
  public final Spinner disciplineSpinner;

  @NonNull
  public final EditText equipmentWeightInput;

  @NonNull
  public final Spinner genderSpinner;

  @NonNull
  public final EditText idealWeightInput;

  @NonNull
  public final ImageView profileImage;

  @NonNull
  public final ImageView editPictureButton;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final EditText nicknameInput;

  /**
   * Holds the view with id new_share_selector.
   */
  @NonNull
  public final RelativeLayout sharedHorseSection;

  /**
   * Holds the CardView with id old_share_card.
   */
  @NonNull
  public final CardView stablePlaceholder;

  /**
   * Holds the view with id progressBarPhoto. The one with id progressbar is in saveProgress.
   */
  @NonNull
  public final ProgressBar imageProgress;

  @NonNull
  public final ProgressBar saveProgress;

  @NonNull
  public final ImageView saveButton;

  @NonNull
  public final TextView stableNameText;

  /**
   * Holds the LinearLayout with id stable_selector. It is a different view from the RelativeLayout
   * in stableSection.
   */
  @NonNull
  public final LinearLayout stableSelector;

  /**
   * Holds the switch with id stable_shared. The switch with id stable_shared_switch is in
   * sharedHorseSwitch, so keep the two apart when changing either.
   */
  @NonNull
  public final Switch sharedHorseToggle;

  @NonNull
  public final Switch sharedHorseSwitch;

  @NonNull
  public final RelativeLayout titleTemp;

  @NonNull
  public final TextView trainingHistoryToolName;

  /**
   * Parameters are named after the layout ids, and each is stored in a field that may carry a
   * different name; for example, horsesettingsImageButton goes to editPictureButton. The argument
   * order in bind must match this list exactly. Many parameters share a type (six EditText, four
   * ImageView), so a swapped pair would still compile and silently bind the wrong view.
   */
  public EditHorseBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButtonHorse,
      @NonNull RelativeLayout btnHorseCategorySelector, @NonNull RelativeLayout btnStableSelector,
      @NonNull TextView categoryName, @NonNull Button deleteHorse, @NonNull ImageView extraInfo,
      @NonNull TextView horseEquipmentLabel, @NonNull ImageView horseHead,
      @NonNull TextView horseWeightLabel, @NonNull EditText horsesettingsBirthDate,
      @NonNull EditText horsesettingsBreed, @NonNull Spinner horsesettingsDisciplines,
      @NonNull EditText horsesettingsEquipmentWeight, @NonNull Spinner horsesettingsGender,
      @NonNull EditText horsesettingsIdealWeight, @NonNull ImageView horsesettingsImage,
      @NonNull ImageView horsesettingsImageButton, @NonNull EditText horsesettingsName,
      @NonNull EditText horsesettingsNickname, @NonNull RelativeLayout newShareSelector,
      @NonNull CardView oldShareCard, @NonNull ProgressBar progressBarPhoto,
      @NonNull ProgressBar progressbar, @NonNull ImageView saveButton, @NonNull TextView stableName,
      @NonNull LinearLayout stableSelector, @NonNull Switch stableShared,
      @NonNull Switch stableSharedSwitch, @NonNull RelativeLayout titleTemp,
      @NonNull TextView trainingHistoryToolName) {
    this.rootView = rootView;
    this.backButton = backButtonHorse;
    this.categorySelector = btnHorseCategorySelector;
    this.stableSection = btnStableSelector;
    this.categoryText = categoryName;
    this.deleteButton = deleteHorse;
    this.extraInfo = extraInfo;
    this.equipmentWeightLabel = horseEquipmentLabel;
    this.horseHead = horseHead;
    this.idealWeightLabel = horseWeightLabel;
    this.birthDateText = horsesettingsBirthDate;
    this.breedInput = horsesettingsBreed;
    this.disciplineSpinner = horsesettingsDisciplines;
    this.equipmentWeightInput = horsesettingsEquipmentWeight;
    this.genderSpinner = horsesettingsGender;
    this.idealWeightInput = horsesettingsIdealWeight;
    this.profileImage = horsesettingsImage;
    this.editPictureButton = horsesettingsImageButton;
    this.nameInput = horsesettingsName;
    this.nicknameInput = horsesettingsNickname;
    this.sharedHorseSection = newShareSelector;
    this.stablePlaceholder = oldShareCard;
    this.imageProgress = progressBarPhoto;
    this.saveProgress = progressbar;
    this.saveButton = saveButton;
    this.stableNameText = stableName;
    this.stableSelector = stableSelector;
    this.sharedHorseToggle = stableShared;
    this.sharedHorseSwitch = stableSharedSwitch;
    this.titleTemp = titleTemp;
    this.trainingHistoryToolName = trainingHistoryToolName;
  }

  /**
   * Returns the same LinearLayout for the whole life of the binding. Per the ViewBinding contract,
   * this is the view to place on screen.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. The root's own layout_* attributes are
   * therefore not resolved against any container.
   */
  @NonNull
  public static EditHorseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the attach step calls addView on
   * it.
   */
  @NonNull
  public static EditHorseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView afterwards keeps the inflated layout as the returned root;
    // with attachToRoot true, LayoutInflater would return parent instead. parent is still passed
    // so the root's layout params are built for that container.
    View root = inflater.inflate(R.layout.activity_edit_horse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach step. So a missing view throws after the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Accepts any root inflated from this layout and finds views below rootView by id. Each found
   * view must match the declared local type, or its assignment throws ClassCastException instead
   * of the missing-view error.
   */
  @NonNull
  public static EditHorseBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The last statement inside this block returns. The code after the block is therefore reached
    // only through a break, that is, only on failure.
    missingId: {
      // The order of these lookups decides what a failure reports. If both deleteHorse and
      // saveButton were absent, only deleteHorse would be named, because it is checked first.
      id = R.id.backButtonHorse;
      ImageView backButtonHorse = ViewBindings.findChildViewById(rootView, id);
      if (backButtonHorse == null) {
        break missingId;
      }

      id = R.id.btn_horse_category_selector;
      RelativeLayout btnHorseCategorySelector = ViewBindings.findChildViewById(rootView, id);
      if (btnHorseCategorySelector == null) {
        break missingId;
      }

      id = R.id.btn_stable_selector;
      RelativeLayout btnStableSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnStableSelector == null) {
        break missingId;
      }

      id = R.id.category_name;
      TextView categoryName = ViewBindings.findChildViewById(rootView, id);
      if (categoryName == null) {
        break missingId;
      }

      id = R.id.deleteHorse;
      Button deleteHorse = ViewBindings.findChildViewById(rootView, id);
      if (deleteHorse == null) {
        break missingId;
      }

      id = R.id.extra_info;
      ImageView extraInfo = ViewBindings.findChildViewById(rootView, id);
      if (extraInfo == null) {
        break missingId;
      }

      id = R.id.horse_equipment_label;
      TextView horseEquipmentLabel = ViewBindings.findChildViewById(rootView, id);
      if (horseEquipmentLabel == null) {
        break missingId;
      }

      id = R.id.horse_head;
      ImageView horseHead = ViewBindings.findChildViewById(rootView, id);
      if (horseHead == null) {
        break missingId;
      }

      id = R.id.horse_weight_label;
      TextView horseWeightLabel = ViewBindings.findChildViewById(rootView, id);
      if (horseWeightLabel == null) {
        break missingId;
      }

      id = R.id.horsesettings_birth_date;
      EditText horsesettingsBirthDate = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsBirthDate == null) {
        break missingId;
      }

      id = R.id.horsesettings_breed;
      EditText horsesettingsBreed = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsBreed == null) {
        break missingId;
      }

      id = R.id.horsesettings_disciplines;
      Spinner horsesettingsDisciplines = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsDisciplines == null) {
        break missingId;
      }

      id = R.id.horsesettings_equipment_weight;
      EditText horsesettingsEquipmentWeight = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsEquipmentWeight == null) {
        break missingId;
      }

      id = R.id.horsesettings_gender;
      Spinner horsesettingsGender = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsGender == null) {
        break missingId;
      }

      id = R.id.horsesettings_ideal_weight;
      EditText horsesettingsIdealWeight = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsIdealWeight == null) {
        break missingId;
      }

      id = R.id.horsesettings_image;
      ImageView horsesettingsImage = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsImage == null) {
        break missingId;
      }

      id = R.id.horsesettings_image_button;
      ImageView horsesettingsImageButton = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsImageButton == null) {
        break missingId;
      }

      id = R.id.horsesettings_name;
      EditText horsesettingsName = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsName == null) {
        break missingId;
      }

      id = R.id.horsesettings_nickname;
      EditText horsesettingsNickname = ViewBindings.findChildViewById(rootView, id);
      if (horsesettingsNickname == null) {
        break missingId;
      }

      id = R.id.new_share_selector;
      RelativeLayout newShareSelector = ViewBindings.findChildViewById(rootView, id);
      if (newShareSelector == null) {
        break missingId;
      }

      id = R.id.old_share_card;
      CardView oldShareCard = ViewBindings.findChildViewById(rootView, id);
      if (oldShareCard == null) {
        break missingId;
      }

      id = R.id.progressBarPhoto;
      ProgressBar progressBarPhoto = ViewBindings.findChildViewById(rootView, id);
      if (progressBarPhoto == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      id = R.id.saveButton;
      ImageView saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.stable_name;
      TextView stableName = ViewBindings.findChildViewById(rootView, id);
      if (stableName == null) {
        break missingId;
      }

      id = R.id.stable_selector;
      LinearLayout stableSelector = ViewBindings.findChildViewById(rootView, id);
      if (stableSelector == null) {
        break missingId;
      }

      id = R.id.stable_shared;
      Switch stableShared = ViewBindings.findChildViewById(rootView, id);
      if (stableShared == null) {
        break missingId;
      }

      id = R.id.stable_shared_switch;
      Switch stableSharedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (stableSharedSwitch == null) {
        break missingId;
      }

      id = R.id.titleTemp;
      RelativeLayout titleTemp = ViewBindings.findChildViewById(rootView, id);
      if (titleTemp == null) {
        break missingId;
      }

      id = R.id.trainingHistoryToolName;
      TextView trainingHistoryToolName = ViewBindings.findChildViewById(rootView, id);
      if (trainingHistoryToolName == null) {
        break missingId;
      }

      // The cast requires rootView itself to be a LinearLayout. A root of another class throws
      // ClassCastException here, after all thirty lookups have succeeded.
      return new EditHorseBinding((LinearLayout) rootView, backButtonHorse, btnHorseCategorySelector,
          btnStableSelector, categoryName, deleteHorse, extraInfo, horseEquipmentLabel, horseHead,
          horseWeightLabel, horsesettingsBirthDate, horsesettingsBreed,
          horsesettingsDisciplines, horsesettingsEquipmentWeight, horsesettingsGender,
          horsesettingsIdealWeight, horsesettingsImage, horsesettingsImageButton, horsesettingsName,
          horsesettingsNickname, newShareSelector, oldShareCard, progressBarPhoto, progressbar,
          saveButton, stableName, stableSelector, stableShared, stableSharedSwitch, titleTemp,
          trainingHistoryToolName);
    }
    // getResourceName gives the full package:type/entry form. A missing delete button is therefore
    // reported with a name ending in id/deleteHorse.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is signalled by throwing, never by returning null, which keeps bind's @NonNull
    // return true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
