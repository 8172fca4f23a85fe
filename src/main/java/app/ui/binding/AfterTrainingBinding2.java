/*
 * Holds typed references to the views of the after-training layout. inflate builds the layout and
 * passes its root to bind, which finds the three required children by id and either constructs the
 * holder or throws naming the first id not found; getRoot returns the LinearLayout that bind
 * received.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class AfterTrainingBinding2 implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final FrameLayout reactNativeAfterTraining;

  @NonNull
  public final Button saveButton;

  public AfterTrainingBinding2(@NonNull LinearLayout rootLayout,
      @NonNull ImageView closeButton, @NonNull FrameLayout reactNativeAfterTraining,
      @NonNull Button saveButton) {
    this.rootLayout = rootLayout;
    this.closeButton = closeButton;
    this.reactNativeAfterTraining = reactNativeAfterTraining;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  /**
   * Inflates with no parent and does not attach, so the caller must place getRoot into a container
   * itself.
   */
  @NonNull
  public static AfterTrainingBinding2 inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AfterTrainingBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent still lets the root's layout attributes be resolved against it, but attaching
    // is always done by hand afterwards; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_after_training_refactor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AfterTrainingBinding2 bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id first, so breaking out of this block leaves id set to the
    // view that was missing.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.react_native_after_training;
      FrameLayout reactNativeAfterTraining = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeAfterTraining == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new AfterTrainingBinding2((LinearLayout) rootView, closeButton,
          reactNativeAfterTraining, saveButton);
    }
    // id still holds the value assigned just before the failed lookup, and getResourceName turns
    // it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
