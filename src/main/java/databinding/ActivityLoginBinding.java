/*
 * Binds the login layout's views to final fields in one pass. inflate inflates the layout, adds it
 * to the parent when asked, and hands the root to bind. bind looks up each of the six required
 * children by id and builds the binding only when all are found. Otherwise it throws a
 * NullPointerException naming the first missing id, so callers never receive a binding with a null
 * field.
 */
package databinding;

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

/**
 * Binding for activity_login: the email and password fields, the login buttons and the toolbar.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The view getRoot returns, which is the same view that was passed to bind.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final EditText emailEntry;

  @NonNull
  public final Button facebookLoginButton;

  @NonNull
  public final TextView forgotPassword;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordEntry;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only stores the references and checks nothing, so bind is the path that guarantees every view
   * exists.
   */
  public ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText emailEntry,
      @NonNull Button facebookLoginButton, @NonNull TextView forgotPassword,
      @NonNull Button loginButton, @NonNull EditText passwordEntry, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.emailEntry = emailEntry;
    this.facebookLoginButton = facebookLoginButton;
    this.forgotPassword = forgotPassword;
    this.loginButton = loginButton;
    this.passwordEntry = passwordEntry;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here even when attaching, so inflate returns the layout's own root
    // rather than the parent. The parent still shapes the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // A true flag needs a non-null parent; with null, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    // A break leaves this block at the first null lookup, skipping the later lookups and the
    // constructor, and lands on the throw below with id still set.
    missingId: {
      id = R.id.email_entry;
      EditText emailEntry = ViewBindings.findChildViewById(rootView, id);
      if (emailEntry == null) {
        break missingId;
      }

      id = R.id.facebook_login_button;
      Button facebookLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (facebookLoginButton == null) {
        break missingId;
      }

      id = R.id.forgot_password;
      TextView forgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (forgotPassword == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.password_entry;
      EditText passwordEntry = ViewBindings.findChildViewById(rootView, id);
      if (passwordEntry == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityLoginBinding((LinearLayout) rootView, emailEntry, facebookLoginButton,
          forgotPassword, loginButton, passwordEntry, toolbar);
    }
    // getResourceName gives the package:type/entry form, so a missing email field is reported with
    // a name ending in id/email_entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
