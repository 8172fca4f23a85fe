/*
 * Binds a LinearLayout-rooted layout holding a loading container, an AppCompat toolbar and the
 * FrameLayout react_native_base_view. Both inflate overloads build the root detached, add it to
 * the parent only on request, and call bind. bind checks the three ids in order and builds the
 * binding only if all are present. The first missing id is reported by resource name in a
 * NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ReactBaseWithToolbarBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * The loading container is a required child. The binding only exposes it and does not set its
   * visibility.
   */
  @NonNull
  public final RelativeLayout loading;

  @NonNull
  public final Toolbar reactBaseToolbar;

  @NonNull
  public final FrameLayout reactNativeBaseView;

  public ReactBaseWithToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout loading, @NonNull Toolbar reactBaseToolbar,
      @NonNull FrameLayout reactNativeBaseView) {
    this.rootView = rootView;
    this.loading = loading;
    this.reactBaseToolbar = reactBaseToolbar;
    this.reactNativeBaseView = reactNativeBaseView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactBaseWithToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReactBaseWithToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false yields matching LayoutParams without attaching. If
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_react_base_with_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactBaseWithToolbarBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      // If both loading and react_native_base_view are absent, only loading is reported, since the
      // block exits at the first null.
      id = R.id.loading;
      RelativeLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.react_base_toolbar;
      Toolbar reactBaseToolbar = ViewBindings.findChildViewById(rootView, id);
      if (reactBaseToolbar == null) {
        break missingId;
      }

      id = R.id.react_native_base_view;
      FrameLayout reactNativeBaseView = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeBaseView == null) {
        break missingId;
      }

      // The cast succeeds only for a LinearLayout root. It runs after all three lookups have
      // returned views.
      return new ReactBaseWithToolbarBinding((LinearLayout) rootView, loading, reactBaseToolbar,
          reactNativeBaseView);
    }
    // A missing toolbar produces a message ending in
    // "horse.schvung.equilab:id/react_base_toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
