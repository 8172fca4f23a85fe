/*
 * Binds the premium settings layout, whose LinearLayout root holds two clickable-row containers,
 * three radio buttons with their RadioGroup, a text area and an AppCompat Toolbar. inflate builds
 * the root detached and adds it to the parent only when requested before calling bind. bind
 * resolves the eight ids one after another. It returns a fully populated binding or throws naming
 * the first id not found. No listeners, checked state or text are set here.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class PremiumSettingsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RelativeLayout changeSubPlan;

  @NonNull
  public final RelativeLayout googlePlay;

  /**
   * The three buttons and their group are stored as separate references. Selection state is left
   * exactly as the layout declares it.
   */
  @NonNull
  public final RadioButton radioButtonOne;

  @NonNull
  public final RadioButton radioButtonSix;

  @NonNull
  public final RadioButton radioButtonTwelve;

  @NonNull
  public final RadioGroup subscriptionRadioGroup;

  @NonNull
  public final LinearLayout textArea;

  /**
   * This is the androidx.appcompat Toolbar type. A view of another class under this id fails at
   * the assignment in bind with ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  public PremiumSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout changeSubPlan, @NonNull RelativeLayout googlePlay,
      @NonNull RadioButton radioButtonOne, @NonNull RadioButton radioButtonSix,
      @NonNull RadioButton radioButtonTwelve, @NonNull RadioGroup subscriptionRadioGroup,
      @NonNull LinearLayout textArea, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.changeSubPlan = changeSubPlan;
    this.googlePlay = googlePlay;
    this.radioButtonOne = radioButtonOne;
    this.radioButtonSix = radioButtonSix;
    this.radioButtonTwelve = radioButtonTwelve;
    this.subscriptionRadioGroup = subscriptionRadioGroup;
    this.textArea = textArea;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PremiumSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PremiumSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with false still yields LayoutParams for it. The parent must be
    // non-null if attachToParent is true, since addView is then called on it.
    View root = inflater.inflate(R.layout.activity_premium_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PremiumSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      // The lookup order runs from change_sub_plan to toolbar. When several ids are absent, only
      // the earliest in this sequence is reported.
      id = R.id.change_sub_plan;
      RelativeLayout changeSubPlan = ViewBindings.findChildViewById(rootView, id);
      if (changeSubPlan == null) {
        break missingId;
      }

      id = R.id.google_play;
      RelativeLayout googlePlay = ViewBindings.findChildViewById(rootView, id);
      if (googlePlay == null) {
        break missingId;
      }

      id = R.id.radio_button_one;
      RadioButton radioButtonOne = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonOne == null) {
        break missingId;
      }

      id = R.id.radio_button_six;
      RadioButton radioButtonSix = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonSix == null) {
        break missingId;
      }

      id = R.id.radio_button_twelve;
      RadioButton radioButtonTwelve = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTwelve == null) {
        break missingId;
      }

      id = R.id.subscription_radio_group;
      RadioGroup subscriptionRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRadioGroup == null) {
        break missingId;
      }

      id = R.id.text_area;
      LinearLayout textArea = ViewBindings.findChildViewById(rootView, id);
      if (textArea == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // findChildViewById is generic, so the cast to the declared type happens on this assignment
      // rather than inside the helper.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout. This cast is reached only after all eight children have
      // been found.
      return new PremiumSettingsBinding((LinearLayout) rootView, changeSubPlan, googlePlay,
          radioButtonOne, radioButtonSix, radioButtonTwelve, subscriptionRadioGroup, textArea,
          toolbar);
    }
    // For a missing subscription_radio_group, the thrown message ends in
    // "horse.schvung.equilab:id/subscription_radio_group".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
