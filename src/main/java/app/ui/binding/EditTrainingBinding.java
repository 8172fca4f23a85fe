/*
 * Gathers the views of the edit-training screen into one object of final, typed references,
 * including three nested bindings for included sub-layouts. bind checks 45 children one at a time
 * in a fixed order, wraps the three included sub-layouts in their own bindings, and either returns
 * a fully populated instance or throws naming the first missing id. Several fields are named
 * differently from the ids and constructor parameters that fill them, so the field notes give the
 * id behind each renamed reference. No inflate method exists here, so the caller must build the
 * layout tree itself and hand its root to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.appyvet.materialrangebar.RangeBar;

import horse.schvung.equilab.R;

public final class EditTrainingBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout; getRoot returns it.
   */
  @NonNull
  public final LinearLayout rootLayout;

  /**
   * Wraps the included view with id accelerometer_error_cardview; its own bind is run on that
   * view, so views inside that sub-layout are reached through this object.
   */
  @NonNull
  public final AccelerometerErrorBinding accelerometerError;

  /**
   * Filled from the view with id addImageView, through the constructor parameter that keeps that
   * name.
   */
  @NonNull
  public final FrameLayout addMediaButton;

  @NonNull
  public final Spinner afterTrainingSurface;

  /**
   * First of five horse buttons, answerHorseHappy0 to answerHorseHappy4, each bound to the id with
   * the same name; the suffix digit is taken straight from the id.
   */
  @NonNull
  public final ImageButton answerHorseHappy0;

  @NonNull
  public final ImageButton answerHorseHappy1;

  @NonNull
  public final ImageButton answerHorseHappy2;

  @NonNull
  public final ImageButton answerHorseHappy3;

  @NonNull
  public final ImageButton answerHorseHappy4;

  /**
   * Same pattern for the rider: five buttons with ids answerRiderHappy0 to answerRiderHappy4,
   * looked up right after the horse buttons.
   */
  @NonNull
  public final ImageButton answerRiderHappy0;

  @NonNull
  public final ImageButton answerRiderHappy1;

  @NonNull
  public final ImageButton answerRiderHappy2;

  @NonNull
  public final ImageButton answerRiderHappy3;

  @NonNull
  public final ImageButton answerRiderHappy4;

  @NonNull
  public final ImageView backButtonEditTraining;

  @NonNull
  public final LinearLayout btnManualGaits;

  @NonNull
  public final ImageView cameraImage;

  /**
   * Taken from the id editWrittenText; the constructor parameter keeps that name while the field
   * does not.
   */
  @NonNull
  public final EditText noteInput;

  @NonNull
  public final RelativeLayout friendsTempLayout;

  @NonNull
  public final TextView friendsTempTitle;

  /**
   * Binding over the included view with id horse_profile_view, built by
   * HorseSwitchItemBinding.bind in the middle of the lookup sequence.
   */
  @NonNull
  public final HorseSwitchItemBinding horseProfile;

  @NonNull
  public final LinearLayout horseSelector;

  /**
   * The HorizontalScrollView with id imageSlider; imageSliderContainer below is a separate
   * LinearLayout found by its own id from the same root.
   */
  @NonNull
  public final HorizontalScrollView mediaContainer;

  @NonNull
  public final LinearLayout imageSliderContainer;

  @NonNull
  public final ImageButton informationSharing;

  /**
   * ProgressBar found by the id loadAllImages.
   */
  @NonNull
  public final ProgressBar mediaLoadingProgress;

  @NonNull
  public final RelativeLayout loadingImage;

  /**
   * Binding over the included view with id manualGaits; distinct from btnManualGaits, which is a
   * plain LinearLayout with its own id.
   */
  @NonNull
  public final ManualGaitsHelpBinding manualGaits;

  /**
   * LinearLayout found by the id manual_gaits_and_duration.
   */
  @NonNull
  public final LinearLayout gaitSliderLayout;

  /**
   * Range slider from the materialrangebar library, found by the id rangebar.
   */
  @NonNull
  public final RangeBar rangeBar;

  /**
   * The LinearLayout with id rangebar_layout, a separate view from rangeBar itself.
   */
  @NonNull
  public final LinearLayout trimLayout;

  @NonNull
  public final TextView rideTypeText;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final SeekBar seekbarCanter;

  @NonNull
  public final SeekBar seekbarTolt;

  @NonNull
  public final SeekBar seekbarTrot;

  @NonNull
  public final SeekBar seekbarWalk;

  /**
   * Filled from the Switch with id social_share_switch.
   */
  @NonNull
  public final Switch switchPrivate;

  /**
   * ImageView found by the id spinner_calendar_icon.
   */
  @NonNull
  public final ImageView calendarIcon;

  /**
   * LinearLayout with id toltSeekbarLayout; it is a distinct view from seekbarTolt.
   */
  @NonNull
  public final LinearLayout toltSliderLayout;

  @NonNull
  public final LinearLayout topChoosePart;

  @NonNull
  public final RelativeLayout trainingTypeSelect;

  /**
   * The four gait labels come from ids txt_view_canter, txt_view_tolt, txt_view_trot and
   * txt_view_walk, matching the four seekbar fields above.
   */
  @NonNull
  public final TextView txtViewCanter;

  @NonNull
  public final TextView txtViewTolt;

  @NonNull
  public final TextView txtViewTrot;

  @NonNull
  public final TextView txtViewWalk;

  /**
   * Stores each argument in the field at the same position, and bind supplies them in exactly this
   * order. Because many neighbouring parameters share a type, for example the ten ImageButtons or
   * the four SeekBars, swapping two arguments still compiles and binds the wrong view without any
   * error.
   */
  public EditTrainingBinding(@NonNull LinearLayout rootLayout,
      @NonNull AccelerometerErrorBinding accelerometerError,
      @NonNull FrameLayout addImageView, @NonNull Spinner afterTrainingSurface,
      @NonNull ImageButton answerHorseHappy0, @NonNull ImageButton answerHorseHappy1,
      @NonNull ImageButton answerHorseHappy2, @NonNull ImageButton answerHorseHappy3,
      @NonNull ImageButton answerHorseHappy4, @NonNull ImageButton answerRiderHappy0,
      @NonNull ImageButton answerRiderHappy1, @NonNull ImageButton answerRiderHappy2,
      @NonNull ImageButton answerRiderHappy3, @NonNull ImageButton answerRiderHappy4,
      @NonNull ImageView backButtonEditTraining, @NonNull LinearLayout btnManualGaits,
      @NonNull ImageView cameraImage, @NonNull EditText editWrittenText,
      @NonNull RelativeLayout friendsTempLayout, @NonNull TextView friendsTempTitle,
      @NonNull HorseSwitchItemBinding horseProfile, @NonNull LinearLayout horseSelector,
      @NonNull HorizontalScrollView imageSlider, @NonNull LinearLayout imageSliderContainer,
      @NonNull ImageButton informationSharing, @NonNull ProgressBar loadAllImages,
      @NonNull RelativeLayout loadingImage, @NonNull ManualGaitsHelpBinding manualGaits,
      @NonNull LinearLayout manualGaitsAndDuration, @NonNull RangeBar rangeBar,
      @NonNull LinearLayout rangeBarLayout, @NonNull TextView rideTypeText,
      @NonNull Button saveButton, @NonNull SeekBar canterSeekbar, @NonNull SeekBar toltSeekbar,
      @NonNull SeekBar trotSeekbar, @NonNull SeekBar walkSeekbar,
      @NonNull Switch socialShareSwitch, @NonNull ImageView calendarIcon,
      @NonNull LinearLayout toltSeekbarLayout, @NonNull LinearLayout topChoosePart,
      @NonNull RelativeLayout trainingTypeSelect, @NonNull TextView canterText,
      @NonNull TextView toltText, @NonNull TextView trotText, @NonNull TextView walkText) {
    // Assignments follow the parameter order, but names diverge where a parameter keeps the layout
    // id's name (addImageView, editWrittenText, imageSlider, loadAllImages and others) and its
    // field uses another.
    this.rootLayout = rootLayout;
    this.accelerometerError = accelerometerError;
    this.addMediaButton = addImageView;
    this.afterTrainingSurface = afterTrainingSurface;
    this.answerHorseHappy0 = answerHorseHappy0;
    this.answerHorseHappy1 = answerHorseHappy1;
    this.answerHorseHappy2 = answerHorseHappy2;
    this.answerHorseHappy3 = answerHorseHappy3;
    this.answerHorseHappy4 = answerHorseHappy4;
    this.answerRiderHappy0 = answerRiderHappy0;
    this.answerRiderHappy1 = answerRiderHappy1;
    this.answerRiderHappy2 = answerRiderHappy2;
    this.answerRiderHappy3 = answerRiderHappy3;
    this.answerRiderHappy4 = answerRiderHappy4;
    this.backButtonEditTraining = backButtonEditTraining;
    this.btnManualGaits = btnManualGaits;
    this.cameraImage = cameraImage;
    this.noteInput = editWrittenText;
    this.friendsTempLayout = friendsTempLayout;
    this.friendsTempTitle = friendsTempTitle;
    this.horseProfile = horseProfile;
    this.horseSelector = horseSelector;
    this.mediaContainer = imageSlider;
    this.imageSliderContainer = imageSliderContainer;
    this.informationSharing = informationSharing;
    this.mediaLoadingProgress = loadAllImages;
    this.loadingImage = loadingImage;
    this.manualGaits = manualGaits;
    this.gaitSliderLayout = manualGaitsAndDuration;
    this.rangeBar = rangeBar;
    this.trimLayout = rangeBarLayout;
    this.rideTypeText = rideTypeText;
    this.saveButton = saveButton;
    this.seekbarCanter = canterSeekbar;
    this.seekbarTolt = toltSeekbar;
    this.seekbarTrot = trotSeekbar;
    this.seekbarWalk = walkSeekbar;
    this.switchPrivate = socialShareSwitch;
    this.calendarIcon = calendarIcon;
    this.toltSliderLayout = toltSeekbarLayout;
    this.topChoosePart = topChoosePart;
    this.trainingTypeSelect = trainingTypeSelect;
    this.txtViewCanter = canterText;
    this.txtViewTolt = toltText;
    this.txtViewTrot = trotText;
    this.txtViewWalk = walkText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  /**
   * The only factory here: the caller inflates the edit-training layout and passes its root.
   * Lookups run in a fixed order and the first failure ends the method, so if several views are
   * absent only the earliest one in this sequence is reported.
   */
  @NonNull
  public static EditTrainingBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block: every failed check breaks to the code after it and the single success path
    // returns from inside, so the throw below runs only on a missing view. The label and the
    // String declared later share the name missingId; Java keeps labels and variables in separate
    // namespaces, so they do not clash.
    missingId: {
      // Every step assigns id before calling findChildViewById, which lets the error message name
      // the exact view that was not found.
      id = R.id.accelerometer_error_cardview;
      // Looked up as a plain View because only the nested binding needs its concrete type.
      View accelerometerError = ViewBindings.findChildViewById(rootView, id);
      if (accelerometerError == null) {
        break missingId;
      }
      // Runs the nested binding only after the null check, so its bind never receives null;
      // anything it throws propagates out of this method.
      AccelerometerErrorBinding binding_accelerometerError = AccelerometerErrorBinding.bind(accelerometerError);

      id = R.id.addImageView;
      FrameLayout addImageView = ViewBindings.findChildViewById(rootView, id);
      if (addImageView == null) {
        break missingId;
      }

      id = R.id.after_training_surface;
      Spinner afterTrainingSurface = ViewBindings.findChildViewById(rootView, id);
      if (afterTrainingSurface == null) {
        break missingId;
      }

      // The five horse buttons are fetched one by one; each needs its own null check because any
      // single id can be absent.
      id = R.id.answerHorseHappy0;
      ImageButton answerHorseHappy0 = ViewBindings.findChildViewById(rootView, id);
      if (answerHorseHappy0 == null) {
        break missingId;
      }

      id = R.id.answerHorseHappy1;
      ImageButton answerHorseHappy1 = ViewBindings.findChildViewById(rootView, id);
      if (answerHorseHappy1 == null) {
        break missingId;
      }

      id = R.id.answerHorseHappy2;
      ImageButton answerHorseHappy2 = ViewBindings.findChildViewById(rootView, id);
      if (answerHorseHappy2 == null) {
        break missingId;
      }

      id = R.id.answerHorseHappy3;
      ImageButton answerHorseHappy3 = ViewBindings.findChildViewById(rootView, id);
      if (answerHorseHappy3 == null) {
        break missingId;
      }

      id = R.id.answerHorseHappy4;
      ImageButton answerHorseHappy4 = ViewBindings.findChildViewById(rootView, id);
      if (answerHorseHappy4 == null) {
        break missingId;
      }

      id = R.id.answerRiderHappy0;
      ImageButton answerRiderHappy0 = ViewBindings.findChildViewById(rootView, id);
      if (answerRiderHappy0 == null) {
        break missingId;
      }

      id = R.id.answerRiderHappy1;
      ImageButton answerRiderHappy1 = ViewBindings.findChildViewById(rootView, id);
      if (answerRiderHappy1 == null) {
        break missingId;
      }

      id = R.id.answerRiderHappy2;
      ImageButton answerRiderHappy2 = ViewBindings.findChildViewById(rootView, id);
      if (answerRiderHappy2 == null) {
        break missingId;
      }

      id = R.id.answerRiderHappy3;
      ImageButton answerRiderHappy3 = ViewBindings.findChildViewById(rootView, id);
      if (answerRiderHappy3 == null) {
        break missingId;
      }

      id = R.id.answerRiderHappy4;
      ImageButton answerRiderHappy4 = ViewBindings.findChildViewById(rootView, id);
      if (answerRiderHappy4 == null) {
        break missingId;
      }

      id = R.id.backButtonEditTraining;
      ImageView backButtonEditTraining = ViewBindings.findChildViewById(rootView, id);
      if (backButtonEditTraining == null) {
        break missingId;
      }

      id = R.id.btnManualGaits;
      LinearLayout btnManualGaits = ViewBindings.findChildViewById(rootView, id);
      if (btnManualGaits == null) {
        break missingId;
      }

      id = R.id.cameraImage;
      ImageView cameraImage = ViewBindings.findChildViewById(rootView, id);
      if (cameraImage == null) {
        break missingId;
      }

      id = R.id.editWrittenText;
      EditText editWrittenText = ViewBindings.findChildViewById(rootView, id);
      if (editWrittenText == null) {
        break missingId;
      }

      id = R.id.friendsTempLayout;
      RelativeLayout friendsTempLayout = ViewBindings.findChildViewById(rootView, id);
      if (friendsTempLayout == null) {
        break missingId;
      }

      id = R.id.friendsTempTitle;
      TextView friendsTempTitle = ViewBindings.findChildViewById(rootView, id);
      if (friendsTempTitle == null) {
        break missingId;
      }

      id = R.id.horse_profile_view;
      View horseProfile = ViewBindings.findChildViewById(rootView, id);
      if (horseProfile == null) {
        break missingId;
      }
      // Second nested binding, built as soon as its container is found and before the remaining
      // lookups run.
      HorseSwitchItemBinding binding_horseProfile = HorseSwitchItemBinding.bind(horseProfile);

      id = R.id.horseSelector;
      LinearLayout horseSelector = ViewBindings.findChildViewById(rootView, id);
      if (horseSelector == null) {
        break missingId;
      }

      id = R.id.imageSlider;
      HorizontalScrollView imageSlider = ViewBindings.findChildViewById(rootView, id);
      if (imageSlider == null) {
        break missingId;
      }

      id = R.id.imageSliderContainer;
      LinearLayout imageSliderContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageSliderContainer == null) {
        break missingId;
      }

      id = R.id.information_sharing;
      ImageButton informationSharing = ViewBindings.findChildViewById(rootView, id);
      if (informationSharing == null) {
        break missingId;
      }

      id = R.id.loadAllImages;
      ProgressBar loadAllImages = ViewBindings.findChildViewById(rootView, id);
      if (loadAllImages == null) {
        break missingId;
      }

      id = R.id.loadingImage;
      RelativeLayout loadingImage = ViewBindings.findChildViewById(rootView, id);
      if (loadingImage == null) {
        break missingId;
      }

      id = R.id.manualGaits;
      View manualGaits = ViewBindings.findChildViewById(rootView, id);
      if (manualGaits == null) {
        break missingId;
      }
      // Third nested binding; if a later lookup fails, the bindings already built are local and
      // are discarded with the rest.
      ManualGaitsHelpBinding binding_manualGaits = ManualGaitsHelpBinding.bind(manualGaits);

      id = R.id.manual_gaits_and_duration;
      LinearLayout manualGaitsAndDuration = ViewBindings.findChildViewById(rootView, id);
      if (manualGaitsAndDuration == null) {
        break missingId;
      }

      id = R.id.rangebar;
      RangeBar rangeBar = ViewBindings.findChildViewById(rootView, id);
      if (rangeBar == null) {
        break missingId;
      }

      id = R.id.rangebar_layout;
      LinearLayout rangeBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (rangeBarLayout == null) {
        break missingId;
      }

      id = R.id.ride_type_text;
      TextView rideTypeText = ViewBindings.findChildViewById(rootView, id);
      if (rideTypeText == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // Seekbars are checked canter, tolt, trot, walk, the same order they take in the
      // constructor.
      id = R.id.seekbar_canter;
      SeekBar canterSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (canterSeekbar == null) {
        break missingId;
      }

      id = R.id.seekbar_tolt;
      SeekBar toltSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (toltSeekbar == null) {
        break missingId;
      }

      id = R.id.seekbar_trot;
      SeekBar trotSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (trotSeekbar == null) {
        break missingId;
      }

      id = R.id.seekbar_walk;
      SeekBar walkSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (walkSeekbar == null) {
        break missingId;
      }

      id = R.id.social_share_switch;
      Switch socialShareSwitch = ViewBindings.findChildViewById(rootView, id);
      if (socialShareSwitch == null) {
        break missingId;
      }

      id = R.id.spinner_calendar_icon;
      ImageView calendarIcon = ViewBindings.findChildViewById(rootView, id);
      if (calendarIcon == null) {
        break missingId;
      }

      id = R.id.toltSeekbarLayout;
      LinearLayout toltSeekbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toltSeekbarLayout == null) {
        break missingId;
      }

      id = R.id.topChoosePart;
      LinearLayout topChoosePart = ViewBindings.findChildViewById(rootView, id);
      if (topChoosePart == null) {
        break missingId;
      }

      id = R.id.training_type_select;
      RelativeLayout trainingTypeSelect = ViewBindings.findChildViewById(rootView, id);
      if (trainingTypeSelect == null) {
        break missingId;
      }

      id = R.id.txt_view_canter;
      TextView canterText = ViewBindings.findChildViewById(rootView, id);
      if (canterText == null) {
        break missingId;
      }

      id = R.id.txt_view_tolt;
      TextView toltText = ViewBindings.findChildViewById(rootView, id);
      if (toltText == null) {
        break missingId;
      }

      id = R.id.txt_view_trot;
      TextView trotText = ViewBindings.findChildViewById(rootView, id);
      if (trotText == null) {
        break missingId;
      }

      id = R.id.txt_view_walk;
      TextView walkText = ViewBindings.findChildViewById(rootView, id);
      if (walkText == null) {
        break missingId;
      }

      // Reached only when all 45 lookups succeed. Arguments must line up with the constructor's
      // parameter order, and the cast throws ClassCastException if the root is not a LinearLayout.
      return new EditTrainingBinding((LinearLayout) rootView, binding_accelerometerError, addImageView,
          afterTrainingSurface, answerHorseHappy0, answerHorseHappy1, answerHorseHappy2,
          answerHorseHappy3, answerHorseHappy4, answerRiderHappy0, answerRiderHappy1,
          answerRiderHappy2, answerRiderHappy3, answerRiderHappy4, backButtonEditTraining,
          btnManualGaits, cameraImage, editWrittenText, friendsTempLayout, friendsTempTitle,
          binding_horseProfile, horseSelector, imageSlider, imageSliderContainer, informationSharing,
          loadAllImages, loadingImage, binding_manualGaits, manualGaitsAndDuration, rangeBar,
          rangeBarLayout, rideTypeText, saveButton, canterSeekbar, toltSeekbar, trotSeekbar,
          walkSeekbar, socialShareSwitch, calendarIcon, toltSeekbarLayout, topChoosePart,
          trainingTypeSelect, canterText, toltText, trotText, walkText);
    }
    // id still holds the last value assigned before the break; getResourceName turns it into a
    // readable resource name for the message, and the exception raised is a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
