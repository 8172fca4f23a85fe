/*
 * Collects fifteen views from an inflated layout into typed fields. The views are looked up by id
 * in bind and handed by position to the constructor. There is no inflate method, so the layout
 * must already be inflated elsewhere and its root passed in. At the first id with no matching
 * view, bind throws a NullPointerException that names that id's resource.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Wraps a view that is already inflated. Instances come from bind, which requires the root to be a
 * RelativeLayout holding all fifteen child views.
 */
public final class DistanceTimeMapBinding implements ViewBinding {
  /**
   * The same object as the rootView handed to bind, after its cast to RelativeLayout.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView activeDistanceText;

  @NonNull
  public final TextView distanceUnitText;

  @NonNull
  public final ImageButton followButton;

  @NonNull
  public final LinearLayout gaitCard;

  @NonNull
  public final ImageButton mapTypeButton;

  @NonNull
  public final ImageButton locateButton;

  @NonNull
  public final RelativeLayout newMapButtons;

  @NonNull
  public final LinearLayout separator;

  @NonNull
  public final TextView timeTotalText;

  @NonNull
  public final LinearLayout timeDistanceCard;

  @NonNull
  public final LinearLayout toltCard;

  /**
   * Holds the view with id type_of_map_button, which is looked up separately from mapTypeButton
   * and its id mapTypeButton.
   */
  @NonNull
  public final ImageButton mapTypeButtonAlt;

  @NonNull
  public final LinearLayout distanceRow;

  @NonNull
  public final LinearLayout speedView;

  @NonNull
  public final LinearLayout timeRow;

  /**
   * Four parameters are stored under other field names: distance becomes activeDistanceText,
   * moveToLocation becomes locateButton, time becomes timeTotalText and typeOfMapButton becomes
   * mapTypeButtonAlt. Order matters because neighbours share types, such as the four ImageButtons,
   * and a swap would still compile.
   */
  public DistanceTimeMapBinding(@NonNull RelativeLayout root, @NonNull TextView distance,
      @NonNull TextView distanceUnit, @NonNull ImageButton followButton,
      @NonNull LinearLayout gaitCard, @NonNull ImageButton mapTypeButton,
      @NonNull ImageButton moveToLocation, @NonNull RelativeLayout newMapButtons,
      @NonNull LinearLayout separator, @NonNull TextView time,
      @NonNull LinearLayout timeDistanceCard, @NonNull LinearLayout toltCard,
      @NonNull ImageButton typeOfMapButton, @NonNull LinearLayout distanceRow,
      @NonNull LinearLayout speedView, @NonNull LinearLayout timeRow) {
    this.root = root;
    this.activeDistanceText = distance;
    this.distanceUnitText = distanceUnit;
    this.followButton = followButton;
    this.gaitCard = gaitCard;
    this.mapTypeButton = mapTypeButton;
    this.locateButton = moveToLocation;
    this.newMapButtons = newMapButtons;
    this.separator = separator;
    this.timeTotalText = time;
    this.timeDistanceCard = timeDistanceCard;
    this.toltCard = toltCard;
    this.mapTypeButtonAlt = typeOfMapButton;
    this.distanceRow = distanceRow;
    this.speedView = speedView;
    this.timeRow = timeRow;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static DistanceTimeMapBinding bind(@NonNull View rootView) {
    int id;
    // id is set to each target before its search, so when a break leaves this block, id names the
    // missing view; if the layout lacks only speed_view, the thirteen checks before it pass, the
    // message names speed_view, and time_row is never searched.
    missingId: {
      id = R.id.distance;
      TextView distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.distance_unit;
      TextView distanceUnit = ViewBindings.findChildViewById(rootView, id);
      if (distanceUnit == null) {
        break missingId;
      }

      id = R.id.follow_button;
      ImageButton followButton = ViewBindings.findChildViewById(rootView, id);
      if (followButton == null) {
        break missingId;
      }

      id = R.id.gait_card;
      LinearLayout gaitCard = ViewBindings.findChildViewById(rootView, id);
      if (gaitCard == null) {
        break missingId;
      }

      id = R.id.mapTypeButton;
      ImageButton mapTypeButton = ViewBindings.findChildViewById(rootView, id);
      if (mapTypeButton == null) {
        break missingId;
      }

      id = R.id.moveToLocation;
      ImageButton moveToLocation = ViewBindings.findChildViewById(rootView, id);
      if (moveToLocation == null) {
        break missingId;
      }

      id = R.id.new_map_buttons;
      RelativeLayout newMapButtons = ViewBindings.findChildViewById(rootView, id);
      if (newMapButtons == null) {
        break missingId;
      }

      id = R.id.separator;
      LinearLayout separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // This id is read from butterknife.R rather than from the app's R class, so the view must
      // carry that resource id for the lookup to succeed, and a failure message names that
      // resource.
      id = butterknife.R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.time_distance_card;
      LinearLayout timeDistanceCard = ViewBindings.findChildViewById(rootView, id);
      if (timeDistanceCard == null) {
        break missingId;
      }

      id = R.id.toltCard;
      LinearLayout toltCard = ViewBindings.findChildViewById(rootView, id);
      if (toltCard == null) {
        break missingId;
      }

      id = R.id.type_of_map_button;
      ImageButton typeOfMapButton = ViewBindings.findChildViewById(rootView, id);
      if (typeOfMapButton == null) {
        break missingId;
      }

      id = R.id.distance_row;
      LinearLayout distanceRow = ViewBindings.findChildViewById(rootView, id);
      if (distanceRow == null) {
        break missingId;
      }

      id = R.id.speed_view;
      LinearLayout speedView = ViewBindings.findChildViewById(rootView, id);
      if (speedView == null) {
        break missingId;
      }

      // Last lookup; time_row is searched only once the other fourteen views have been found.
      id = R.id.time_row;
      LinearLayout timeRow = ViewBindings.findChildViewById(rootView, id);
      if (timeRow == null) {
        break missingId;
      }

      // At this point all fifteen views are confirmed non-null, which matches the @NonNull fields.
      return new DistanceTimeMapBinding((RelativeLayout) rootView, distance, distanceUnit,
          followButton, gaitCard, mapTypeButton, moveToLocation, newMapButtons, separator, time,
          timeDistanceCard, toltCard, typeOfMapButton, distanceRow, speedView, timeRow);
    }
    // getResourceName expands the id into its full package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
