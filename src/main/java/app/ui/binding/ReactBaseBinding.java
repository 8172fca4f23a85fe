/*
 * Binds a layout whose LinearLayout root holds one required FrameLayout, react_native_base_view.
 * inflate creates the root detached, optionally adds it to the parent, and passes it to bind. bind
 * returns the binding when that id is found and otherwise throws naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ReactBaseBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * This is the only child exposed. Anything else in the layout is reached through getRoot.
   */
  @NonNull
  public final FrameLayout reactNativeBaseView;

  public ReactBaseBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout reactNativeBaseView) {
    this.rootView = rootView;
    this.reactNativeBaseView = reactNativeBaseView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReactBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_react_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactBaseBinding bind(@NonNull View rootView) {
    // id is declared outside the block so the code after it can name the lookup that failed. Here
    // that can only be react_native_base_view.
    int id;
    missingId: {
      id = R.id.react_native_base_view;
      FrameLayout reactNativeBaseView = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeBaseView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new ReactBaseBinding((LinearLayout) rootView, reactNativeBaseView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
