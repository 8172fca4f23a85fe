/*
 * Gives typed, final references to the views of the activity_add_training_manual layout: a
 * LinearLayout root plus forty-four required members, forty-three of them views and one,
 * horseProfile, a nested HorseSwitchItemBinding built over the child found under
 * R.id.horse_profile_view. Both inflate overloads end in bind, which can also be called on a tree
 * inflated elsewhere. bind resolves each ID in the order the constructor takes its parameters,
 * leaves at the first one that is absent and reports its resource name in a NullPointerException.
 * When every lookup succeeds it casts the root and passes everything to the constructor, after
 * which the fields never change.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Each instance refers to the views of one tree; calling bind again on the same root finds the
 * same views but returns a new object rather than a cached one.
 */
public final class ActivityAddTrainingManualBinding implements ViewBinding {
  /**
   * Filled by a cast in bind, so only a tree whose top view is a LinearLayout can be bound;
   * getRoot returns this same reference.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RelativeLayout activityView;

  @NonNull
  public final Toolbar addManualToolbar;

  /**
   * answerHorseHappy0 to answerHorseHappy4 are five separate fields, each bound by its own ID;
   * nothing here groups them into an array, so code that treats them as a set has to list all five
   * itself.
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
   * answerRiderHappy0 to answerRiderHappy4 follow the same pattern as the horse buttons above:
   * five independent fields, each required, so removing any one of these IDs from the layout makes
   * bind throw.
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

  /**
   * The six btn fields map from IDs that contain an underscore, which the field names drop: btn_20
   * becomes btn20 and btn_4km becomes btn4km, so search the layout by the underscored ID, not by
   * the field name.
   */
  @NonNull
  public final AppCompatButton btn20;

  @NonNull
  public final AppCompatButton btn40;

  @NonNull
  public final AppCompatButton btn4km;

  @NonNull
  public final AppCompatButton btn60;

  @NonNull
  public final AppCompatButton btn6km;

  @NonNull
  public final AppCompatButton btn8km;

  /**
   * Typed as TextView although named like a button; the assignment in bind fails with
   * ClassCastException if the view under btn_date is not a TextView or a subclass of it, and
   * btnTime follows the same rule.
   */
  @NonNull
  public final TextView btnDate;

  @NonNull
  public final TextView btnTime;

  @NonNull
  public final TextView distanceLabel;

  @NonNull
  public final EditText edittextTrainingLength;

  @NonNull
  public final EditText edittextTrainingManual;

  @NonNull
  public final EditText edittextTrainingPace;

  @NonNull
  public final EditText edittextTrainingTime;

  /**
   * Unlike every other field this holds a binding, not a view: bind finds the child under
   * R.id.horse_profile_view and wraps it, so the field name differs from that ID and the child's
   * own views are reached through this object.
   */
  @NonNull
  public final HorseSwitchItemBinding horseProfile;

  @NonNull
  public final LinearLayout horseSelector;

  @NonNull
  public final ImageButton informationSharing;

  @NonNull
  public final LinearLayout loadingProgress;

  @NonNull
  public final Spinner manualTrainingSurface;

  @NonNull
  public final TextView rideTypeText;

  @NonNull
  public final SeekBar seekbarCanter;

  @NonNull
  public final SeekBar seekbarTolt;

  @NonNull
  public final SeekBar seekbarTrot;

  @NonNull
  public final SeekBar seekbarWalk;

  @NonNull
  public final RelativeLayout socialFeedBtn;

  /**
   * This is the platform android.widget.Switch, so code that casts it or looks it up again must
   * use that type rather than an AppCompat or Material switch class.
   */
  @NonNull
  public final Switch socialShareSwitch;

  @NonNull
  public final ImageView spinnerCalendarIcon;

  @NonNull
  public final LinearLayout toltSeekbarLayout;

  @NonNull
  public final LinearLayout topChoosePart;

  @NonNull
  public final TextView txtViewCanter;

  @NonNull
  public final TextView txtViewTolt;

  @NonNull
  public final TextView txtViewTrot;

  @NonNull
  public final TextView txtViewWalk;

  /**
   * Stores the references as given with no null checks; bind is the path that guarantees every one
   * was found, so a caller using this constructor directly takes on that rule, including passing a
   * horseProfile that was already bound.
   */
  public ActivityAddTrainingManualBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout activityView, @NonNull Toolbar addManualToolbar,
      @NonNull ImageButton answerHorseHappy0, @NonNull ImageButton answerHorseHappy1,
      @NonNull ImageButton answerHorseHappy2, @NonNull ImageButton answerHorseHappy3,
      @NonNull ImageButton answerHorseHappy4, @NonNull ImageButton answerRiderHappy0,
      @NonNull ImageButton answerRiderHappy1, @NonNull ImageButton answerRiderHappy2,
      @NonNull ImageButton answerRiderHappy3, @NonNull ImageButton answerRiderHappy4,
      @NonNull AppCompatButton btn20, @NonNull AppCompatButton btn40,
      @NonNull AppCompatButton btn4km, @NonNull AppCompatButton btn60,
      @NonNull AppCompatButton btn6km, @NonNull AppCompatButton btn8km, @NonNull TextView btnDate,
      @NonNull TextView btnTime, @NonNull TextView distanceLabel,
      @NonNull EditText edittextTrainingLength, @NonNull EditText edittextTrainingManual,
      @NonNull EditText edittextTrainingPace, @NonNull EditText edittextTrainingTime,
      @NonNull HorseSwitchItemBinding horseProfile, @NonNull LinearLayout horseSelector,
      @NonNull ImageButton informationSharing, @NonNull LinearLayout loadingProgress,
      @NonNull Spinner manualTrainingSurface, @NonNull TextView rideTypeText,
      @NonNull SeekBar seekbarCanter, @NonNull SeekBar seekbarTolt, @NonNull SeekBar seekbarTrot,
      @NonNull SeekBar seekbarWalk, @NonNull RelativeLayout socialFeedBtn,
      @NonNull Switch socialShareSwitch, @NonNull ImageView spinnerCalendarIcon,
      @NonNull LinearLayout toltSeekbarLayout, @NonNull LinearLayout topChoosePart,
      @NonNull TextView txtViewCanter, @NonNull TextView txtViewTolt, @NonNull TextView txtViewTrot,
      @NonNull TextView txtViewWalk) {
    this.rootView = rootView;
    this.activityView = activityView;
    this.addManualToolbar = addManualToolbar;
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
    this.btn20 = btn20;
    this.btn40 = btn40;
    this.btn4km = btn4km;
    this.btn60 = btn60;
    this.btn6km = btn6km;
    this.btn8km = btn8km;
    this.btnDate = btnDate;
    this.btnTime = btnTime;
    this.distanceLabel = distanceLabel;
    this.edittextTrainingLength = edittextTrainingLength;
    this.edittextTrainingManual = edittextTrainingManual;
    this.edittextTrainingPace = edittextTrainingPace;
    this.edittextTrainingTime = edittextTrainingTime;
    this.horseProfile = horseProfile;
    this.horseSelector = horseSelector;
    this.informationSharing = informationSharing;
    this.loadingProgress = loadingProgress;
    this.manualTrainingSurface = manualTrainingSurface;
    this.rideTypeText = rideTypeText;
    this.seekbarCanter = seekbarCanter;
    this.seekbarTolt = seekbarTolt;
    this.seekbarTrot = seekbarTrot;
    this.seekbarWalk = seekbarWalk;
    this.socialFeedBtn = socialFeedBtn;
    this.socialShareSwitch = socialShareSwitch;
    this.spinnerCalendarIcon = spinnerCalendarIcon;
    this.toltSeekbarLayout = toltSeekbarLayout;
    this.topChoosePart = topChoosePart;
    this.txtViewCanter = txtViewCanter;
    this.txtViewTolt = txtViewTolt;
    this.txtViewTrot = txtViewTrot;
    this.txtViewWalk = txtViewWalk;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout so callers can use layout-specific methods
   * without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddTrainingManualBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddTrainingManualBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attaching is requested, so parent only supplies layout
    // params to the inflated root and the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_add_training_manual, parent, false);
    // With attachToParent true the parent must be non-null; a null parent fails with
    // NullPointerException at addView before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws here after attaching, the root stays added to parent even though no binding
    // is returned to the caller.
    return bind(root);
  }

  @NonNull
  public static ActivityAddTrainingManualBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives a break and can be read on the
    // error path.
    int id;
    // A break from any check skips the constructor call and lands on the shared error path;
    // reaching the return means all forty-four lookups succeeded. Checks run in
    // constructor-parameter order, so with several views absent only the first in that order is
    // reported.
    missingId: {
      // IDs come in two styles, and field names follow a fixed mapping: underscored IDs become
      // camelCase (edittext_training_length becomes edittextTrainingLength), while IDs already in
      // camelCase, such as activityView, keep their spelling.
      id = R.id.activityView;
      RelativeLayout activityView = ViewBindings.findChildViewById(rootView, id);
      if (activityView == null) {
        break missingId;
      }

      id = R.id.add_manual_toolbar;
      Toolbar addManualToolbar = ViewBindings.findChildViewById(rootView, id);
      if (addManualToolbar == null) {
        break missingId;
      }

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

      id = R.id.btn_20;
      AppCompatButton btn20 = ViewBindings.findChildViewById(rootView, id);
      if (btn20 == null) {
        break missingId;
      }

      id = R.id.btn_40;
      AppCompatButton btn40 = ViewBindings.findChildViewById(rootView, id);
      if (btn40 == null) {
        break missingId;
      }

      id = R.id.btn_4km;
      AppCompatButton btn4km = ViewBindings.findChildViewById(rootView, id);
      if (btn4km == null) {
        break missingId;
      }

      id = R.id.btn_60;
      AppCompatButton btn60 = ViewBindings.findChildViewById(rootView, id);
      if (btn60 == null) {
        break missingId;
      }

      id = R.id.btn_6km;
      AppCompatButton btn6km = ViewBindings.findChildViewById(rootView, id);
      if (btn6km == null) {
        break missingId;
      }

      id = R.id.btn_8km;
      AppCompatButton btn8km = ViewBindings.findChildViewById(rootView, id);
      if (btn8km == null) {
        break missingId;
      }

      id = R.id.btn_date;
      TextView btnDate = ViewBindings.findChildViewById(rootView, id);
      if (btnDate == null) {
        break missingId;
      }

      id = R.id.btn_time;
      TextView btnTime = ViewBindings.findChildViewById(rootView, id);
      if (btnTime == null) {
        break missingId;
      }

      id = R.id.distance_label;
      TextView distanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (distanceLabel == null) {
        break missingId;
      }

      id = R.id.edittext_training_length;
      EditText edittextTrainingLength = ViewBindings.findChildViewById(rootView, id);
      if (edittextTrainingLength == null) {
        break missingId;
      }

      id = R.id.edittext_training_manual;
      EditText edittextTrainingManual = ViewBindings.findChildViewById(rootView, id);
      if (edittextTrainingManual == null) {
        break missingId;
      }

      id = R.id.edittext_training_pace;
      EditText edittextTrainingPace = ViewBindings.findChildViewById(rootView, id);
      if (edittextTrainingPace == null) {
        break missingId;
      }

      id = R.id.edittext_training_time;
      EditText edittextTrainingTime = ViewBindings.findChildViewById(rootView, id);
      if (edittextTrainingTime == null) {
        break missingId;
      }

      id = R.id.horse_profile_view;
      // Looked up as a plain View because only its presence is checked here; the typed access
      // comes from the nested binding built next.
      View horseProfileView = ViewBindings.findChildViewById(rootView, id);
      if (horseProfileView == null) {
        break missingId;
      }
      // Runs only after the null check above, so it never receives null; any exception it throws
      // propagates directly instead of reaching the missing-ID message below.
      HorseSwitchItemBinding horseProfile = HorseSwitchItemBinding.bind(horseProfileView);

      id = R.id.horseSelector;
      LinearLayout horseSelector = ViewBindings.findChildViewById(rootView, id);
      if (horseSelector == null) {
        break missingId;
      }

      id = R.id.information_sharing;
      ImageButton informationSharing = ViewBindings.findChildViewById(rootView, id);
      if (informationSharing == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      LinearLayout loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.manual_training_surface;
      Spinner manualTrainingSurface = ViewBindings.findChildViewById(rootView, id);
      if (manualTrainingSurface == null) {
        break missingId;
      }

      id = R.id.ride_type_text;
      TextView rideTypeText = ViewBindings.findChildViewById(rootView, id);
      if (rideTypeText == null) {
        break missingId;
      }

      id = R.id.seekbar_canter;
      SeekBar seekbarCanter = ViewBindings.findChildViewById(rootView, id);
      if (seekbarCanter == null) {
        break missingId;
      }

      id = R.id.seekbar_tolt;
      SeekBar seekbarTolt = ViewBindings.findChildViewById(rootView, id);
      if (seekbarTolt == null) {
        break missingId;
      }

      id = R.id.seekbar_trot;
      SeekBar seekbarTrot = ViewBindings.findChildViewById(rootView, id);
      if (seekbarTrot == null) {
        break missingId;
      }

      id = R.id.seekbar_walk;
      SeekBar seekbarWalk = ViewBindings.findChildViewById(rootView, id);
      if (seekbarWalk == null) {
        break missingId;
      }

      id = R.id.socialFeedBtn;
      RelativeLayout socialFeedBtn = ViewBindings.findChildViewById(rootView, id);
      if (socialFeedBtn == null) {
        break missingId;
      }

      id = R.id.social_share_switch;
      Switch socialShareSwitch = ViewBindings.findChildViewById(rootView, id);
      if (socialShareSwitch == null) {
        break missingId;
      }

      id = R.id.spinner_calendar_icon;
      ImageView spinnerCalendarIcon = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCalendarIcon == null) {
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

      id = R.id.txt_view_canter;
      TextView txtViewCanter = ViewBindings.findChildViewById(rootView, id);
      if (txtViewCanter == null) {
        break missingId;
      }

      id = R.id.txt_view_tolt;
      TextView txtViewTolt = ViewBindings.findChildViewById(rootView, id);
      if (txtViewTolt == null) {
        break missingId;
      }

      id = R.id.txt_view_trot;
      TextView txtViewTrot = ViewBindings.findChildViewById(rootView, id);
      if (txtViewTrot == null) {
        break missingId;
      }

      id = R.id.txt_view_walk;
      TextView txtViewWalk = ViewBindings.findChildViewById(rootView, id);
      if (txtViewWalk == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, and only after every
      // child was found.
      return new ActivityAddTrainingManualBinding((LinearLayout) rootView, activityView,
          addManualToolbar, answerHorseHappy0, answerHorseHappy1, answerHorseHappy2,
          answerHorseHappy3, answerHorseHappy4, answerRiderHappy0, answerRiderHappy1,
          answerRiderHappy2, answerRiderHappy3, answerRiderHappy4, btn20, btn40, btn4km, btn60,
          btn6km, btn8km, btnDate, btnTime, distanceLabel, edittextTrainingLength,
          edittextTrainingManual, edittextTrainingPace, edittextTrainingTime, horseProfile,
          horseSelector, informationSharing, loadingProgress, manualTrainingSurface, rideTypeText,
          seekbarCanter, seekbarTolt, seekbarTrot, seekbarWalk, socialFeedBtn, socialShareSwitch,
          spinnerCalendarIcon, toltSeekbarLayout, topChoosePart, txtViewCanter, txtViewTolt,
          txtViewTrot, txtViewWalk);
    }
    // id is assigned before each lookup, so it names the view that was absent; if seekbar_trot is
    // missing, id equals R.id.seekbar_trot at the break and the message ends with that ID's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
