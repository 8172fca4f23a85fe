/*
 * Binds the notification settings screen: a LinearLayout root holding a toolbar and an included
 * content section that has its own binding class. inflate creates the layout and passes the root
 * to bind. bind finds the toolbar, then finds the content view and binds it through
 * NotificationSettingsBinding, keeping the result as a nested binding. Views inside that section
 * are reached through settingsContent rather than through fields of this class.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class SettingsNotificationsBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Toolbar notificationToolbar;

  /**
   * Nested binding created from the view with id settingsContent.
   */
  @NonNull
  public final NotificationSettingsBinding settingsContent;

  public SettingsNotificationsBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar notificationToolbar, @NonNull NotificationSettingsBinding settingsContent) {
    this.rootView = rootView;
    this.notificationToolbar = notificationToolbar;
    this.settingsContent = settingsContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNotificationsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.notification_toolbar;
      Toolbar notificationToolbar = ViewBindings.findChildViewById(rootView, id);
      if (notificationToolbar == null) {
        break missingId;
      }

      id = R.id.settingsContent;
      // Found as a plain View because only the nested binding needs its concrete type; a null here
      // is reported like any other missing id.
      View settingsContent = ViewBindings.findChildViewById(rootView, id);
      if (settingsContent == null) {
        break missingId;
      }
      // Runs only after the null check, so the nested bind never receives null; nothing here
      // catches a failure thrown inside it, so such a failure does not produce this method's
      // missing-id message.
      NotificationSettingsBinding binding_settingsContent = NotificationSettingsBinding.bind(settingsContent);

      return new SettingsNotificationsBinding((LinearLayout) rootView, notificationToolbar,
          binding_settingsContent);
    }
    // Only the toolbar and settingsContent ids can reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
