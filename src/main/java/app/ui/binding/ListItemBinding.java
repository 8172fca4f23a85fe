/*
 * Binds a list row whose root is a LinearLayout, holding its badge number text, admin and profile
 * icons, name text and overflow menu button. Callers pass an inflated row to bind, which searches
 * for the five children in a fixed order. It stops at the first absent one and throws with that
 * id's resource name, so on success all five references are non-null. Later code then reads the
 * views from these fields instead of searching the tree again.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ListItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView badgeNumber;

  @NonNull
  public final ImageView listAdminIcon;

  @NonNull
  public final TextView listName;

  @NonNull
  public final ImageButton listOverflowMenu;

  @NonNull
  public final ImageView listProfileIcon;

  public ListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeNumber,
      @NonNull ImageView listAdminIcon, @NonNull TextView listName,
      @NonNull ImageButton listOverflowMenu, @NonNull ImageView listProfileIcon) {
    this.rootView = rootView;
    this.badgeNumber = badgeNumber;
    this.listAdminIcon = listAdminIcon;
    this.listName = listName;
    this.listOverflowMenu = listOverflowMenu;
    this.listProfileIcon = listProfileIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // The lookup order decides which id is reported: with both list_name and list_profile_icon
    // absent, the break after list_name fires first, so the message names list_name only.
    missingId: {
      id = R.id.badge_number;
      TextView badgeNumber = ViewBindings.findChildViewById(rootView, id);
      if (badgeNumber == null) {
        break missingId;
      }

      id = R.id.list_admin_icon;
      ImageView listAdminIcon = ViewBindings.findChildViewById(rootView, id);
      if (listAdminIcon == null) {
        break missingId;
      }

      id = R.id.list_name;
      TextView listName = ViewBindings.findChildViewById(rootView, id);
      if (listName == null) {
        break missingId;
      }

      id = R.id.list_overflow_menu;
      ImageButton listOverflowMenu = ViewBindings.findChildViewById(rootView, id);
      if (listOverflowMenu == null) {
        break missingId;
      }

      id = R.id.list_profile_icon;
      ImageView listProfileIcon = ViewBindings.findChildViewById(rootView, id);
      if (listProfileIcon == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException; the arguments
      // follow the constructor's parameter order.
      return new ListItemBinding((LinearLayout) rootView, badgeNumber, listAdminIcon, listName,
          listOverflowMenu, listProfileIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
