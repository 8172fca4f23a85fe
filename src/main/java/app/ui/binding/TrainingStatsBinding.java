/*
 * Holds typed references to a statistics view tree rooted at a LinearLayout. It covers text views
 * for distance, speed and total time, rows named walk, trot, tolt and canter, three GPS strength
 * layouts with a text, and a safety tracking icon and text. It has no inflate method, so it binds
 * views that already exist; DuringTrainingBinding.bind passes it the view found at during_view2.
 * bind looks up all 27 child ids in a fixed order and builds the instance only when every one is
 * present; otherwise it throws a NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class TrainingStatsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Found under R.id.active_distance; active_speed follows the same snake_case pattern, while most
   * other ids here use camelCase.
   */
  @NonNull
  public final TextView activeDistance;

  @NonNull
  public final TextView activeSpeed;

  /**
   * canterBar, canterLayout and canterValue form one set of ProgressBar, container and TextView;
   * tolt, trot and walk repeat the same trio with matching ids such as toltBar, toltLayout and
   * toltValue.
   */
  @NonNull
  public final ProgressBar canterBar;

  @NonNull
  public final LinearLayout canterLayout;

  @NonNull
  public final TextView canterValue;

  @NonNull
  public final TextView disciplineText;

  @NonNull
  public final TextView distanceLabel;

  /**
   * Paired with duringSafetyTrackingText; the two are found under during_safety_tracking_icon and
   * during_safety_tracking_text.
   */
  @NonNull
  public final ImageView duringSafetyTrackingIcon;

  @NonNull
  public final TextView duringSafetyTrackingText;

  /**
   * Found under R.id.gpsStrength0; the Layout suffix on this field and the next two is not part of
   * their ids, which are gpsStrength0, gpsStrength1 and gpsStrength2.
   */
  @NonNull
  public final LinearLayout gpsStrength0Layout;

  @NonNull
  public final LinearLayout gpsStrength1Layout;

  @NonNull
  public final LinearLayout gpsStrength2Layout;

  @NonNull
  public final TextView gpsStrengthText;

  @NonNull
  public final LinearLayout safetyTrackingView;

  /**
   * Found under R.id.secondHorseNamePopup; it is a plain TextView here and is required like every
   * other field.
   */
  @NonNull
  public final TextView secondHorseNamePopup;

  /**
   * Found under R.id.speed1; it is a TextView separate from activeSpeed.
   */
  @NonNull
  public final TextView speed1;

  @NonNull
  public final LinearLayout startTrainingArea;

  @NonNull
  public final ProgressBar toltBar;

  @NonNull
  public final LinearLayout toltLayout;

  @NonNull
  public final TextView toltValue;

  @NonNull
  public final ProgressBar trotBar;

  @NonNull
  public final LinearLayout trotLayout;

  @NonNull
  public final TextView trotValue;

  @NonNull
  public final TextView valueTimeTotal;

  @NonNull
  public final ProgressBar walkBar;

  @NonNull
  public final LinearLayout walkLayout;

  @NonNull
  public final TextView walkValue;

  /**
   * Takes all 28 views in field order with no checks. Many parameters share a type, so a direct
   * caller must match this order exactly, because a swapped pair still compiles.
   */
  public TrainingStatsBinding(@NonNull LinearLayout rootView, @NonNull TextView activeDistance,
      @NonNull TextView activeSpeed, @NonNull ProgressBar canterBar,
      @NonNull LinearLayout canterLayout, @NonNull TextView canterValue,
      @NonNull TextView disciplineText, @NonNull TextView distanceLabel,
      @NonNull ImageView duringSafetyTrackingIcon, @NonNull TextView duringSafetyTrackingText,
      @NonNull LinearLayout gpsStrength0Layout, @NonNull LinearLayout gpsStrength1Layout,
      @NonNull LinearLayout gpsStrength2Layout, @NonNull TextView gpsStrengthText,
      @NonNull LinearLayout safetyTrackingView, @NonNull TextView secondHorseNamePopup,
      @NonNull TextView speed1, @NonNull LinearLayout startTrainingArea,
      @NonNull ProgressBar toltBar, @NonNull LinearLayout toltLayout, @NonNull TextView toltValue,
      @NonNull ProgressBar trotBar, @NonNull LinearLayout trotLayout, @NonNull TextView trotValue,
      @NonNull TextView valueTimeTotal, @NonNull ProgressBar walkBar,
      @NonNull LinearLayout walkLayout, @NonNull TextView walkValue) {
    this.rootView = rootView;
    this.activeDistance = activeDistance;
    this.activeSpeed = activeSpeed;
    this.canterBar = canterBar;
    this.canterLayout = canterLayout;
    this.canterValue = canterValue;
    this.disciplineText = disciplineText;
    this.distanceLabel = distanceLabel;
    this.duringSafetyTrackingIcon = duringSafetyTrackingIcon;
    this.duringSafetyTrackingText = duringSafetyTrackingText;
    this.gpsStrength0Layout = gpsStrength0Layout;
    this.gpsStrength1Layout = gpsStrength1Layout;
    this.gpsStrength2Layout = gpsStrength2Layout;
    this.gpsStrengthText = gpsStrengthText;
    this.safetyTrackingView = safetyTrackingView;
    this.secondHorseNamePopup = secondHorseNamePopup;
    this.speed1 = speed1;
    this.startTrainingArea = startTrainingArea;
    this.toltBar = toltBar;
    this.toltLayout = toltLayout;
    this.toltValue = toltValue;
    this.trotBar = trotBar;
    this.trotLayout = trotLayout;
    this.trotValue = trotValue;
    this.valueTimeTotal = valueTimeTotal;
    this.walkBar = walkBar;
    this.walkLayout = walkLayout;
    this.walkValue = walkValue;
  }

  /**
   * Returns the LinearLayout that bind received; when bound from DuringTrainingBinding, this is
   * the view found at during_view2.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Expects a view that was already built elsewhere; with no inflate here, inflating and attaching
   * it belong to the caller.
   */
  @NonNull
  public static TrainingStatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first assigns id, so a break leaves id on the failing view. For example, if
    // gpsStrength1 were missing, the 10 lookups before it succeed, the message names gpsStrength1,
    // and later ids are never checked.
    missingId: {
      // Lookups run in alphabetical order of the field names, the same order as the fields and
      // constructor parameters, so the reported id is the first missing one in that order.
      id = R.id.active_distance;
      TextView activeDistance = ViewBindings.findChildViewById(rootView, id);
      if (activeDistance == null) {
        break missingId;
      }

      id = R.id.active_speed;
      TextView activeSpeed = ViewBindings.findChildViewById(rootView, id);
      if (activeSpeed == null) {
        break missingId;
      }

      id = R.id.canterBar;
      ProgressBar canterBar = ViewBindings.findChildViewById(rootView, id);
      if (canterBar == null) {
        break missingId;
      }

      id = R.id.canterLayout;
      LinearLayout canterLayout = ViewBindings.findChildViewById(rootView, id);
      if (canterLayout == null) {
        break missingId;
      }

      id = R.id.canterValue;
      TextView canterValue = ViewBindings.findChildViewById(rootView, id);
      if (canterValue == null) {
        break missingId;
      }

      id = R.id.disciplineText;
      TextView disciplineText = ViewBindings.findChildViewById(rootView, id);
      if (disciplineText == null) {
        break missingId;
      }

      id = R.id.distance_label;
      TextView distanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (distanceLabel == null) {
        break missingId;
      }

      id = R.id.during_safety_tracking_icon;
      ImageView duringSafetyTrackingIcon = ViewBindings.findChildViewById(rootView, id);
      if (duringSafetyTrackingIcon == null) {
        break missingId;
      }

      id = R.id.during_safety_tracking_text;
      TextView duringSafetyTrackingText = ViewBindings.findChildViewById(rootView, id);
      if (duringSafetyTrackingText == null) {
        break missingId;
      }

      // The three GPS strength layouts are looked up in index order 0, 1, 2, so a missing
      // gpsStrength0 is reported even if 1 and 2 are also absent.
      id = R.id.gpsStrength0;
      LinearLayout gpsStrength0Layout = ViewBindings.findChildViewById(rootView, id);
      if (gpsStrength0Layout == null) {
        break missingId;
      }

      id = R.id.gpsStrength1;
      LinearLayout gpsStrength1Layout = ViewBindings.findChildViewById(rootView, id);
      if (gpsStrength1Layout == null) {
        break missingId;
      }

      id = R.id.gpsStrength2;
      LinearLayout gpsStrength2Layout = ViewBindings.findChildViewById(rootView, id);
      if (gpsStrength2Layout == null) {
        break missingId;
      }

      id = R.id.gpsStrengthText;
      TextView gpsStrengthText = ViewBindings.findChildViewById(rootView, id);
      if (gpsStrengthText == null) {
        break missingId;
      }

      id = R.id.safety_tracking_view;
      LinearLayout safetyTrackingView = ViewBindings.findChildViewById(rootView, id);
      if (safetyTrackingView == null) {
        break missingId;
      }

      id = R.id.secondHorseNamePopup;
      TextView secondHorseNamePopup = ViewBindings.findChildViewById(rootView, id);
      if (secondHorseNamePopup == null) {
        break missingId;
      }

      id = R.id.speed1;
      TextView speed1 = ViewBindings.findChildViewById(rootView, id);
      if (speed1 == null) {
        break missingId;
      }

      id = R.id.startTrainingArea;
      LinearLayout startTrainingArea = ViewBindings.findChildViewById(rootView, id);
      if (startTrainingArea == null) {
        break missingId;
      }

      id = R.id.toltBar;
      ProgressBar toltBar = ViewBindings.findChildViewById(rootView, id);
      if (toltBar == null) {
        break missingId;
      }

      id = R.id.toltLayout;
      LinearLayout toltLayout = ViewBindings.findChildViewById(rootView, id);
      if (toltLayout == null) {
        break missingId;
      }

      id = R.id.toltValue;
      TextView toltValue = ViewBindings.findChildViewById(rootView, id);
      if (toltValue == null) {
        break missingId;
      }

      id = R.id.trotBar;
      ProgressBar trotBar = ViewBindings.findChildViewById(rootView, id);
      if (trotBar == null) {
        break missingId;
      }

      id = R.id.trotLayout;
      LinearLayout trotLayout = ViewBindings.findChildViewById(rootView, id);
      if (trotLayout == null) {
        break missingId;
      }

      id = R.id.trotValue;
      TextView trotValue = ViewBindings.findChildViewById(rootView, id);
      if (trotValue == null) {
        break missingId;
      }

      id = R.id.valueTimeTotal;
      TextView valueTimeTotal = ViewBindings.findChildViewById(rootView, id);
      if (valueTimeTotal == null) {
        break missingId;
      }

      id = R.id.walkBar;
      ProgressBar walkBar = ViewBindings.findChildViewById(rootView, id);
      if (walkBar == null) {
        break missingId;
      }

      id = R.id.walkLayout;
      LinearLayout walkLayout = ViewBindings.findChildViewById(rootView, id);
      if (walkLayout == null) {
        break missingId;
      }

      id = R.id.walkValue;
      TextView walkValue = ViewBindings.findChildViewById(rootView, id);
      if (walkValue == null) {
        break missingId;
      }

      // The cast needs rootView to be a LinearLayout; when reached from
      // DuringTrainingBinding.bind, the during_view2 view must therefore be one.
      return new TrainingStatsBinding((LinearLayout) rootView, activeDistance, activeSpeed,
          canterBar, canterLayout, canterValue, disciplineText, distanceLabel,
          duringSafetyTrackingIcon, duringSafetyTrackingText, gpsStrength0Layout, gpsStrength1Layout,
          gpsStrength2Layout, gpsStrengthText, safetyTrackingView, secondHorseNamePopup, speed1,
          startTrainingArea, toltBar, toltLayout, toltValue, trotBar, trotLayout, trotValue,
          valueTimeTotal, walkBar, walkLayout, walkValue);
    }
    // When this bind runs inside DuringTrainingBinding.bind, this exception propagates out of it
    // unchanged, so the message names an id from this list rather than during_view2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
