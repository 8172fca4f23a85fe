/*
 * Wraps the value converter settings layout in a ViewBinding that holds a toolbar and four
 * AppCompatSpinner references, one each for distance, speed, temperature and weight. inflate
 * inflates R.layout.activity_settings_value_converter and optionally adds it to a parent, then
 * calls bind. bind looks up the five views in a fixed order and throws a NullPointerException
 * naming the first id it cannot find. The root must be a LinearLayout, because bind casts it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ValueConverterSettingsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatSpinner distanceSpinner;

  @NonNull
  public final AppCompatSpinner speedSpinner;

  @NonNull
  public final AppCompatSpinner temperatureSpinner;

  @NonNull
  public final Toolbar valueUnitToolbar;

  @NonNull
  public final AppCompatSpinner weightSpinner;

  public ValueConverterSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatSpinner distanceSpinner, @NonNull AppCompatSpinner speedSpinner,
      @NonNull AppCompatSpinner temperatureSpinner, @NonNull Toolbar valueUnitToolbar,
      @NonNull AppCompatSpinner weightSpinner) {
    this.rootView = rootView;
    this.distanceSpinner = distanceSpinner;
    this.speedSpinner = speedSpinner;
    this.temperatureSpinner = temperatureSpinner;
    this.valueUnitToolbar = valueUnitToolbar;
    this.weightSpinner = weightSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ValueConverterSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ValueConverterSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the layout root comes back for bind. The parent is used
    // only for LayoutParams.
    View root = inflater.inflate(R.layout.activity_settings_value_converter, parent, false);
    // A null parent with attachToParent true calls addView on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ValueConverterSettingsBinding bind(@NonNull View rootView) {
    // id holds the first view id that could not be found, for the error message.
    int id;
    // A failed lookup breaks here, leaving id set to the missing view.
    missingId: {
      // Id spelling is mixed. distancespinner, speedspinner and weightspinner are all lower case,
      // while temperatureSpinner and value_unit_toolbar are not, and the field names follow
      // neither. Search the layout by these ids when editing it.
      id = R.id.distancespinner;
      AppCompatSpinner distanceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (distanceSpinner == null) {
        break missingId;
      }

      id = R.id.speedspinner;
      AppCompatSpinner speedSpinner = ViewBindings.findChildViewById(rootView, id);
      if (speedSpinner == null) {
        break missingId;
      }

      id = R.id.temperatureSpinner;
      AppCompatSpinner temperatureSpinner = ViewBindings.findChildViewById(rootView, id);
      if (temperatureSpinner == null) {
        break missingId;
      }

      id = R.id.value_unit_toolbar;
      Toolbar valueUnitToolbar = ViewBindings.findChildViewById(rootView, id);
      if (valueUnitToolbar == null) {
        break missingId;
      }

      id = R.id.weightspinner;
      AppCompatSpinner weightSpinner = ViewBindings.findChildViewById(rootView, id);
      if (weightSpinner == null) {
        break missingId;
      }

      // Runs only when all five views are found; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ValueConverterSettingsBinding((LinearLayout) rootView, distanceSpinner,
          speedSpinner, temperatureSpinner, valueUnitToolbar, weightSpinner);
    }
    // Turns the int id into a package:type/name string; e.g. a missing weightspinner view gives a
    // name ending in id/weightspinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
