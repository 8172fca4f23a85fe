/*
 * Gives typed access to the views of the activity_stable_change_loc layout, including a nested
 * binding for one included section. The inflate overloads inflate that layout and pass its root to
 * bind. bind resolves each child by id in a fixed order and either returns a complete instance
 * with a LinearLayout root or throws, naming the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

public final class ActivityStableChangeLocBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final IntroChangeLocationBinding contentStableChange;

  @NonNull
  public final ImageView introStableBackChange;

  @NonNull
  public final AppBarLayout topPanelIntro;

  public ActivityStableChangeLocBinding(@NonNull LinearLayout root,
      @NonNull IntroChangeLocationBinding contentStableChange,
      @NonNull ImageView introStableBackChange, @NonNull AppBarLayout topPanelIntro) {
    this.root = root;
    this.contentStableChange = contentStableChange;
    this.introStableBackChange = introStableBackChange;
    this.topPanelIntro = topPanelIntro;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityStableChangeLocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStableChangeLocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the view is attached only by addView when attachToParent is
    // true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_stable_change_loc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStableChangeLocBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.contentStableChange;
      View contentStableChange = ViewBindings.findChildViewById(rootView, id);
      if (contentStableChange == null) {
        break missingId;
      }
      // The found child is wrapped by IntroChangeLocationBinding.bind before the back button and
      // the app bar are looked up, so that nested bind runs even if a later lookup fails.
      IntroChangeLocationBinding binding_contentStableChange = IntroChangeLocationBinding.bind(contentStableChange);

      id = R.id.introStableBackChange;
      ImageView introStableBackChange = ViewBindings.findChildViewById(rootView, id);
      if (introStableBackChange == null) {
        break missingId;
      }

      id = R.id.topPanelIntro;
      AppBarLayout topPanelIntro = ViewBindings.findChildViewById(rootView, id);
      if (topPanelIntro == null) {
        break missingId;
      }

      return new ActivityStableChangeLocBinding((LinearLayout) rootView, binding_contentStableChange,
          introStableBackChange, topPanelIntro);
    }
    // Reached only through a break, with id still holding the id that was just searched for and
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
