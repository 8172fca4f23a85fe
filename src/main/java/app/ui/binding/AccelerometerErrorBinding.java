package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import horse.schvung.equilab.R;

/**
 * Binding for accelerometer_error, the card that EditTrainingBinding includes as
 * accelerometer_error_cardview. It binds no child views; bind only checks the root type.
 */
public final class AccelerometerErrorBinding implements ViewBinding {
  @NonNull
  public final CardView rootView;

  public AccelerometerErrorBinding(@NonNull CardView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AccelerometerErrorBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root must be a CardView, or this cast throws ClassCastException.
    return new AccelerometerErrorBinding((CardView) rootView);
  }
}
