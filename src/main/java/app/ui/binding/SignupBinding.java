/*
 * Holds typed references to the views of the activity_signup layout: five text inputs, the sign-up
 * button, a LinearLayout found under sign_up_facebook, a terms text and a toolbar. inflate creates
 * the tree and passes its root to bind. bind checks the nine ids one by one in declaration order
 * and builds the instance only when all of them are present. The first absent id ends binding with
 * a NullPointerException that names it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class SignupBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Found under R.id.email_input; the other four inputs likewise use ids containing _input rather
   * than their field names.
   */
  @NonNull
  public final EditText email;

  @NonNull
  public final EditText firstName;

  @NonNull
  public final EditText lastName;

  @NonNull
  public final EditText password;

  @NonNull
  public final EditText passwordRepeat;

  @NonNull
  public final Button signUpButton;

  /**
   * Typed as a LinearLayout, not a Button, so the view under sign_up_facebook is held as a
   * container.
   */
  @NonNull
  public final LinearLayout signUpFacebook;

  /**
   * Found under R.id.terms_and_service_text.
   */
  @NonNull
  public final TextView termsText;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Takes the views as they are, with no null check, so any caller other than bind must supply
   * every view itself.
   */
  public SignupBinding(@NonNull LinearLayout rootView, @NonNull EditText email,
      @NonNull EditText firstName, @NonNull EditText lastName, @NonNull EditText password,
      @NonNull EditText passwordRepeat, @NonNull Button signUpButton,
      @NonNull LinearLayout signUpFacebook, @NonNull TextView termsText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.email = email;
    this.firstName = firstName;
    this.lastName = lastName;
    this.password = password;
    this.passwordRepeat = passwordRepeat;
    this.signUpButton = signUpButton;
    this.signUpFacebook = signUpFacebook;
    this.termsText = termsText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SignupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated with attachToRoot false, so attaching is decided only by
    // attachToParent below.
    View root = inflater.inflate(R.layout.activity_signup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SignupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is assigned before its lookup, so after a break it names the missing view. If both
    // password inputs were absent, only password_input would be reported, because the search stops
    // at the first gap.
    missingId: {
      id = R.id.email_input;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.first_name_input;
      EditText firstName = ViewBindings.findChildViewById(rootView, id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.last_name_input;
      EditText lastName = ViewBindings.findChildViewById(rootView, id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.password_input;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_input_repeat;
      EditText passwordRepeat = ViewBindings.findChildViewById(rootView, id);
      if (passwordRepeat == null) {
        break missingId;
      }

      id = R.id.sign_up_button;
      Button signUpButton = ViewBindings.findChildViewById(rootView, id);
      if (signUpButton == null) {
        break missingId;
      }

      id = R.id.sign_up_facebook;
      LinearLayout signUpFacebook = ViewBindings.findChildViewById(rootView, id);
      if (signUpFacebook == null) {
        break missingId;
      }

      id = R.id.terms_and_service_text;
      TextView termsText = ViewBindings.findChildViewById(rootView, id);
      if (termsText == null) {
        break missingId;
      }

      // R.id.toolbar is also looked up by SharedHorsesSelectorBinding and
      // StartTrainingReactBinding; each binding finds its own toolbar only within the root it is
      // given.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout.
      return new SignupBinding((LinearLayout) rootView, email, firstName, lastName, password,
          passwordRepeat, signUpButton, signUpFacebook, termsText, toolbar);
    }
    // Reached only through a break; getResourceName supplies the missing id's resource name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
