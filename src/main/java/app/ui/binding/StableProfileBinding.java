/*
 * Binds the stable profile screen to typed fields. Its root is a CoordinatorLayout, and its views
 * include an app bar, a collapsing toolbar, a map, a rider list and several cards. inflate
 * produces the layout's root and passes it to bind, and bind can also be called on a root inflated
 * elsewhere. bind finds twenty-two views one after another, stops at the first missing id and
 * throws a NullPointerException naming it; otherwise it passes all of them to the constructor. The
 * binding only looks views up and sets no listeners, adapters or data.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import horse.schvung.equilab.R;

public final class StableProfileBinding implements ViewBinding {
  /**
   * Top-level CoordinatorLayout, returned by getRoot. bind casts its argument to this class.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView badgeNumber;

  @NonNull
  public final TextView chat;

  @NonNull
  public final ImageView chatIcon;

  @NonNull
  public final TextView profileStableName;

  @NonNull
  public final RelativeLayout stableHorses;

  @NonNull
  public final ImageView stableHorsesIcon;

  @NonNull
  public final RelativeLayout stableJoinButton;

  @NonNull
  public final ImageView stableJoinButtonCheckmark;

  @NonNull
  public final TextView stableJoinButtonText;

  /**
   * Only located here. A MapView needs its host to forward lifecycle calls such as onCreate and
   * onResume, and this class does none of that.
   */
  @NonNull
  public final MapView stableMap;

  @NonNull
  public final TextView stableNote;

  /**
   * Holds the view with id stable_profile_add_rider. The icon and loading fields below keep the
   * full id-based names.
   */
  @NonNull
  public final LinearLayout stableAddRider;

  @NonNull
  public final ImageView stableProfileAddRiderIcon;

  @NonNull
  public final ProgressBar stableProfileAddRiderLoading;

  /**
   * Holds the view with id stable_profile_collapsingtoolbar.
   */
  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  /**
   * Typed as plain View, so bind accepts any view class for id stable_profile_gradient_bottom. The
   * same holds for gradientTop.
   */
  @NonNull
  public final View gradientBottom;

  @NonNull
  public final View gradientTop;

  /**
   * Holds the RecyclerView with id stable_profile_rider_list. It gets no adapter or layout manager
   * here.
   */
  @NonNull
  public final RecyclerView riderList;

  /**
   * Holds the AppCompat Toolbar with id stable_profile_toolbar, not the platform
   * android.widget.Toolbar.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout stableShopCard;

  @NonNull
  public final LinearLayout teamChatCard;

  /**
   * Argument order must match the call in bind. Many neighbours share a type, such as the five
   * TextView and four ImageView parameters, so a swap would compile and bind the wrong view.
   */
  public StableProfileBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull TextView badgeNumber, @NonNull TextView chat, @NonNull ImageView chatIcon,
      @NonNull TextView profileStableName, @NonNull RelativeLayout stableHorses,
      @NonNull ImageView stableHorsesIcon, @NonNull RelativeLayout stableJoinButton,
      @NonNull ImageView stableJoinButtonCheckmark, @NonNull TextView stableJoinButtonText,
      @NonNull MapView stableMap, @NonNull TextView stableNote,
      @NonNull LinearLayout stableProfileAddRider, @NonNull ImageView stableProfileAddRiderIcon,
      @NonNull ProgressBar stableProfileAddRiderLoading,
      @NonNull CollapsingToolbarLayout stableProfileCollapsingtoolbar,
      @NonNull View stableProfileGradientBottom, @NonNull View stableProfileGradientTop,
      @NonNull RecyclerView stableProfileRiderList, @NonNull Toolbar stableProfileToolbar,
      @NonNull LinearLayout stableShopCard, @NonNull LinearLayout teamChatCard) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.badgeNumber = badgeNumber;
    this.chat = chat;
    this.chatIcon = chatIcon;
    this.profileStableName = profileStableName;
    this.stableHorses = stableHorses;
    this.stableHorsesIcon = stableHorsesIcon;
    this.stableJoinButton = stableJoinButton;
    this.stableJoinButtonCheckmark = stableJoinButtonCheckmark;
    this.stableJoinButtonText = stableJoinButtonText;
    this.stableMap = stableMap;
    this.stableNote = stableNote;
    this.stableAddRider = stableProfileAddRider;
    this.stableProfileAddRiderIcon = stableProfileAddRiderIcon;
    this.stableProfileAddRiderLoading = stableProfileAddRiderLoading;
    this.collapsingToolbar = stableProfileCollapsingtoolbar;
    this.gradientBottom = stableProfileGradientBottom;
    this.gradientTop = stableProfileGradientTop;
    this.riderList = stableProfileRiderList;
    this.toolbar = stableProfileToolbar;
    this.stableShopCard = stableShopCard;
    this.teamChatCard = teamChatCard;
  }

  /**
   * Returns the CoordinatorLayout root, the view to place on screen. It is the same object for the
   * whole life of the binding.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StableProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_* attributes are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static StableProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and calling addView afterwards keeps the returned view equal to
    // the layout's root; attaching during inflate would return parent instead.
    View root = inflater.inflate(R.layout.activity_stable_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any attach step, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  /**
   * Works on any root inflated from this layout. Views are found below rootView by id, and a view
   * of a class other than its declared local type throws ClassCastException on assignment.
   */
  @NonNull
  public static StableProfileBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookup order decides the error message. If both chat and stable_map were missing, only
      // chat would be reported, since it is checked first.
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.badge_number;
      TextView badgeNumber = ViewBindings.findChildViewById(rootView, id);
      if (badgeNumber == null) {
        break missingId;
      }

      id = R.id.chat;
      TextView chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chat_icon;
      ImageView chatIcon = ViewBindings.findChildViewById(rootView, id);
      if (chatIcon == null) {
        break missingId;
      }

      id = R.id.profile_stable_name;
      TextView profileStableName = ViewBindings.findChildViewById(rootView, id);
      if (profileStableName == null) {
        break missingId;
      }

      id = R.id.stable_horses;
      RelativeLayout stableHorses = ViewBindings.findChildViewById(rootView, id);
      if (stableHorses == null) {
        break missingId;
      }

      id = R.id.stable_horses_icon;
      ImageView stableHorsesIcon = ViewBindings.findChildViewById(rootView, id);
      if (stableHorsesIcon == null) {
        break missingId;
      }

      id = R.id.stable_join_button;
      RelativeLayout stableJoinButton = ViewBindings.findChildViewById(rootView, id);
      if (stableJoinButton == null) {
        break missingId;
      }

      id = R.id.stable_join_button_checkmark;
      ImageView stableJoinButtonCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (stableJoinButtonCheckmark == null) {
        break missingId;
      }

      id = R.id.stable_join_button_text;
      TextView stableJoinButtonText = ViewBindings.findChildViewById(rootView, id);
      if (stableJoinButtonText == null) {
        break missingId;
      }

      id = R.id.stable_map;
      MapView stableMap = ViewBindings.findChildViewById(rootView, id);
      if (stableMap == null) {
        break missingId;
      }

      id = R.id.stable_note;
      TextView stableNote = ViewBindings.findChildViewById(rootView, id);
      if (stableNote == null) {
        break missingId;
      }

      id = R.id.stable_profile_add_rider;
      LinearLayout stableProfileAddRider = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileAddRider == null) {
        break missingId;
      }

      id = R.id.stable_profile_add_rider_icon;
      ImageView stableProfileAddRiderIcon = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileAddRiderIcon == null) {
        break missingId;
      }

      id = R.id.stable_profile_add_rider_loading;
      ProgressBar stableProfileAddRiderLoading = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileAddRiderLoading == null) {
        break missingId;
      }

      id = R.id.stable_profile_collapsingtoolbar;
      CollapsingToolbarLayout stableProfileCollapsingtoolbar = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileCollapsingtoolbar == null) {
        break missingId;
      }

      id = R.id.stable_profile_gradient_bottom;
      // A plain View lookup cannot fail on type. Only a missing id stops it here.
      View stableProfileGradientBottom = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileGradientBottom == null) {
        break missingId;
      }

      id = R.id.stable_profile_gradient_top;
      View stableProfileGradientTop = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileGradientTop == null) {
        break missingId;
      }

      id = R.id.stable_profile_rider_list;
      RecyclerView stableProfileRiderList = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileRiderList == null) {
        break missingId;
      }

      id = R.id.stable_profile_toolbar;
      Toolbar stableProfileToolbar = ViewBindings.findChildViewById(rootView, id);
      if (stableProfileToolbar == null) {
        break missingId;
      }

      id = R.id.stable_shop_card;
      LinearLayout stableShopCard = ViewBindings.findChildViewById(rootView, id);
      if (stableShopCard == null) {
        break missingId;
      }

      id = R.id.team_chat_card;
      LinearLayout teamChatCard = ViewBindings.findChildViewById(rootView, id);
      if (teamChatCard == null) {
        break missingId;
      }

      // rootView must itself be a CoordinatorLayout, or this cast throws after all twenty-two
      // lookups have succeeded.
      return new StableProfileBinding((CoordinatorLayout) rootView, appBar, badgeNumber, chat,
          chatIcon, profileStableName, stableHorses, stableHorsesIcon, stableJoinButton,
          stableJoinButtonCheckmark, stableJoinButtonText, stableMap, stableNote,
          stableProfileAddRider, stableProfileAddRiderIcon, stableProfileAddRiderLoading,
          stableProfileCollapsingtoolbar, stableProfileGradientBottom, stableProfileGradientTop,
          stableProfileRiderList, stableProfileToolbar, stableShopCard, teamChatCard);
    }
    // Reached only through a break, with id holding the first id that was not found. The message
    // names it in package:id/entry form, for example ending in id/team_chat_card when that card is
    // the one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
