package horse.schvung.equilab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Binding for activity_login_or_signup, the combined login and sign-up form. The root itself is
 * also exposed as activityRootView.
 */
public final class ActivityLoginOrSignupBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout activityRootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final LinearLayout editTextPart;

  @NonNull
  public final EditText inputEmailLogin;

  @NonNull
  public final EditText inputLoginGivenName;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputSurname;

  @NonNull
  public final TextView linkForgotPassword;

  @NonNull
  public final LinearLayout loginSignupButton;

  @NonNull
  public final TextView loginSignupButtonText;

  @NonNull
  public final CardView loginWithAppleCardView;

  @NonNull
  public final LinearLayout loginWithFacebookButton;

  @NonNull
  public final CardView loginWithFacebookCardView;

  @NonNull
  public final TextView orText;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView toolNameText;

  public ActivityLoginOrSignupBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout activityRootView, @NonNull ImageView backButton,
      @NonNull LinearLayout editTextPart, @NonNull EditText inputEmailLogin,
      @NonNull EditText inputLoginGivenName, @NonNull EditText inputPassword,
      @NonNull EditText inputSurname, @NonNull TextView linkForgotPassword,
      @NonNull LinearLayout loginSignupButton, @NonNull TextView loginSignupButtonText,
      @NonNull CardView loginWithAppleCardView, @NonNull LinearLayout loginWithFacebookButton,
      @NonNull CardView loginWithFacebookCardView, @NonNull TextView orText,
      @NonNull ScrollView scrollView, @NonNull TextView toolNameText) {
    this.rootView = rootView;
    this.activityRootView = activityRootView;
    this.backButton = backButton;
    this.editTextPart = editTextPart;
    this.inputEmailLogin = inputEmailLogin;
    this.inputLoginGivenName = inputLoginGivenName;
    this.inputPassword = inputPassword;
    this.inputSurname = inputSurname;
    this.linkForgotPassword = linkForgotPassword;
    this.loginSignupButton = loginSignupButton;
    this.loginSignupButtonText = loginSignupButtonText;
    this.loginWithAppleCardView = loginWithAppleCardView;
    this.loginWithFacebookButton = loginWithFacebookButton;
    this.loginWithFacebookCardView = loginWithFacebookCardView;
    this.orText = orText;
    this.scrollView = scrollView;
    this.toolNameText = toolNameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginOrSignupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginOrSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login_or_signup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginOrSignupBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.edit_text_part;
      LinearLayout editTextPart = ViewBindings.findChildViewById(rootView, id);
      if (editTextPart == null) {
        break missingId;
      }

      id = R.id.input_email_login;
      EditText inputEmailLogin = ViewBindings.findChildViewById(rootView, id);
      if (inputEmailLogin == null) {
        break missingId;
      }

      id = R.id.input_login_given_name;
      EditText inputLoginGivenName = ViewBindings.findChildViewById(rootView, id);
      if (inputLoginGivenName == null) {
        break missingId;
      }

      id = R.id.input_password;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.input_surname;
      EditText inputSurname = ViewBindings.findChildViewById(rootView, id);
      if (inputSurname == null) {
        break missingId;
      }

      id = R.id.link_forgot_password;
      TextView linkForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (linkForgotPassword == null) {
        break missingId;
      }

      id = R.id.login_signup_button;
      LinearLayout loginSignupButton = ViewBindings.findChildViewById(rootView, id);
      if (loginSignupButton == null) {
        break missingId;
      }

      id = R.id.login_signup_button_text;
      TextView loginSignupButtonText = ViewBindings.findChildViewById(rootView, id);
      if (loginSignupButtonText == null) {
        break missingId;
      }

      id = R.id.login_with_apple_card_view;
      CardView loginWithAppleCardView = ViewBindings.findChildViewById(rootView, id);
      if (loginWithAppleCardView == null) {
        break missingId;
      }

      id = R.id.login_with_facebook_button;
      LinearLayout loginWithFacebookButton = ViewBindings.findChildViewById(rootView, id);
      if (loginWithFacebookButton == null) {
        break missingId;
      }

      id = R.id.login_with_facebook_card_view;
      CardView loginWithFacebookCardView = ViewBindings.findChildViewById(rootView, id);
      if (loginWithFacebookCardView == null) {
        break missingId;
      }

      id = R.id.or_text;
      TextView orText = ViewBindings.findChildViewById(rootView, id);
      if (orText == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tool_name_text;
      TextView toolNameText = ViewBindings.findChildViewById(rootView, id);
      if (toolNameText == null) {
        break missingId;
      }

      LinearLayout activityRootView = (LinearLayout) rootView;

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityLoginOrSignupBinding((LinearLayout) rootView, activityRootView, backButton,
          editTextPart, inputEmailLogin, inputLoginGivenName, inputPassword, inputSurname,
          linkForgotPassword, loginSignupButton, loginSignupButtonText, loginWithAppleCardView,
          loginWithFacebookButton, loginWithFacebookCardView, orText, scrollView, toolNameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
