/*
 * Gives typed access to the app bar, toolbar and frame container of the
 * user_profile_react_fragment layout. Only the three-argument inflate exists, and it ends in bind.
 * bind can also be called on a root inflated elsewhere, and it returns an instance only when all
 * three children are found and the root is a CoordinatorLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

public final class UserProfileReactFragmentBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout reactNativeUserProfile;

  @NonNull
  public final Toolbar userProfileToolbar;

  public UserProfileReactFragmentBinding(@NonNull CoordinatorLayout root,
      @NonNull AppBarLayout appBar, @NonNull FrameLayout reactNativeUserProfile,
      @NonNull Toolbar userProfileToolbar) {
    this.root = root;
    this.appBar = appBar;
    this.reactNativeUserProfile = reactNativeUserProfile;
    this.userProfileToolbar = userProfileToolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  @NonNull
  public static UserProfileReactFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a true attachToParent triggers addView on parent, so parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.user_profile_react_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserProfileReactFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still set to that view's id; if user_profile_toolbar is
    // absent, the first two checks pass and the message names that toolbar's resource.
    missingId: {
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.react_native_user_profile;
      FrameLayout reactNativeUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeUserProfile == null) {
        break missingId;
      }

      id = R.id.user_profile_toolbar;
      Toolbar userProfileToolbar = ViewBindings.findChildViewById(rootView, id);
      if (userProfileToolbar == null) {
        break missingId;
      }

      // The cast to CoordinatorLayout throws ClassCastException for any other root type.
      return new UserProfileReactFragmentBinding((CoordinatorLayout) rootView, appBar,
          reactNativeUserProfile, userProfileToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
