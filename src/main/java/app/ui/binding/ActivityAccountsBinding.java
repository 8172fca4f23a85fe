/*
 * Holds typed, final references to the views of the activity_accounts layout so callers reach them
 * without their own lookups. An instance comes from inflate, which builds the layout and hands its
 * root to bind, or from calling bind directly on a tree inflated elsewhere. bind resolves fourteen
 * required children by resource ID, stops at the first one that is absent and throws with that
 * ID's resource name; otherwise it passes them, with the root cast to LinearLayout, to the
 * constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ActivityAccountsBinding implements ViewBinding {
  /**
   * Filled by a cast in bind, so only a tree whose top view is a LinearLayout can be bound;
   * getRoot returns this same reference.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView appleCheckmark;

  @NonNull
  public final ImageView appleImage;

  @NonNull
  public final RelativeLayout appleLink;

  @NonNull
  public final Button changeEmailButton;

  @NonNull
  public final TextView currentEmailText;

  @NonNull
  public final LinearLayout currentEmailView;

  @NonNull
  public final ImageView facebookCheckmark;

  @NonNull
  public final ImageView facebookImage;

  @NonNull
  public final RelativeLayout facebookLink;

  @NonNull
  public final ImageView mailCheckmark;

  @NonNull
  public final ImageView mailImage;

  @NonNull
  public final RelativeLayout mailLink;

  @NonNull
  public final EditText newEmailInput;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Stores the references as given with no null checks; bind is the path that guarantees every one
   * was found, so a caller using this constructor directly takes on that rule.
   */
  public ActivityAccountsBinding(@NonNull LinearLayout rootView, @NonNull ImageView appleCheckmark,
      @NonNull ImageView appleImage, @NonNull RelativeLayout appleLink,
      @NonNull Button changeEmailButton, @NonNull TextView currentEmailText,
      @NonNull LinearLayout currentEmailView, @NonNull ImageView facebookCheckmark,
      @NonNull ImageView facebookImage, @NonNull RelativeLayout facebookLink,
      @NonNull ImageView mailCheckmark, @NonNull ImageView mailImage,
      @NonNull RelativeLayout mailLink, @NonNull EditText newEmailInput, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appleCheckmark = appleCheckmark;
    this.appleImage = appleImage;
    this.appleLink = appleLink;
    this.changeEmailButton = changeEmailButton;
    this.currentEmailText = currentEmailText;
    this.currentEmailView = currentEmailView;
    this.facebookCheckmark = facebookCheckmark;
    this.facebookImage = facebookImage;
    this.facebookLink = facebookLink;
    this.mailCheckmark = mailCheckmark;
    this.mailImage = mailImage;
    this.mailLink = mailLink;
    this.newEmailInput = newEmailInput;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attaching is requested, so parent only supplies layout
    // params here and the addView below does the attaching; with attachToParent true a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_accounts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountsBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup jumps to the shared error path below with id still holding the ID that
    // failed. Lookups run in a fixed order, so when several views are absent only the first in
    // this order is reported.
    missingId: {
      id = R.id.apple_checkmark;
      ImageView appleCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (appleCheckmark == null) {
        break missingId;
      }

      id = R.id.apple_image;
      ImageView appleImage = ViewBindings.findChildViewById(rootView, id);
      if (appleImage == null) {
        break missingId;
      }

      id = R.id.apple_link;
      RelativeLayout appleLink = ViewBindings.findChildViewById(rootView, id);
      if (appleLink == null) {
        break missingId;
      }

      id = R.id.change_email_button;
      Button changeEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (changeEmailButton == null) {
        break missingId;
      }

      id = R.id.current_email_text;
      TextView currentEmailText = ViewBindings.findChildViewById(rootView, id);
      if (currentEmailText == null) {
        break missingId;
      }

      id = R.id.current_email_view;
      LinearLayout currentEmailView = ViewBindings.findChildViewById(rootView, id);
      if (currentEmailView == null) {
        break missingId;
      }

      id = R.id.facebook_checkmark;
      ImageView facebookCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (facebookCheckmark == null) {
        break missingId;
      }

      id = R.id.facebook_image;
      ImageView facebookImage = ViewBindings.findChildViewById(rootView, id);
      if (facebookImage == null) {
        break missingId;
      }

      id = R.id.facebook_link;
      RelativeLayout facebookLink = ViewBindings.findChildViewById(rootView, id);
      if (facebookLink == null) {
        break missingId;
      }

      id = R.id.mail_checkmark;
      ImageView mailCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (mailCheckmark == null) {
        break missingId;
      }

      id = R.id.mail_image;
      ImageView mailImage = ViewBindings.findChildViewById(rootView, id);
      if (mailImage == null) {
        break missingId;
      }

      id = R.id.mail_link;
      RelativeLayout mailLink = ViewBindings.findChildViewById(rootView, id);
      if (mailLink == null) {
        break missingId;
      }

      id = R.id.new_email_input;
      EditText newEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (newEmailInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, and only after all
      // children were found.
      return new ActivityAccountsBinding((LinearLayout) rootView, appleCheckmark, appleImage,
          appleLink, changeEmailButton, currentEmailText, currentEmailView, facebookCheckmark,
          facebookImage, facebookLink, mailCheckmark, mailImage, mailLink, newEmailInput, toolbar);
    }
    // id is assigned before each lookup, so it names the view that was absent; if apple_image is
    // missing, id equals R.id.apple_image at the break and the message ends with that ID's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
