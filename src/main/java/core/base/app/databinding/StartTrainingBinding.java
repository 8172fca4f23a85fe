package core.base.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Binding for start_training, the native start tab. The fragment looks up its other views by id.
 */
public final class StartTrainingBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView activitiesStart;

  @NonNull
  public final LinearLayout eridersFlyout;

  @NonNull
  public final ImageView gpsImage;

  @NonNull
  public final ImageView startFragmentCalendarIcon;

  public StartTrainingBinding(@NonNull LinearLayout rootView, @NonNull TextView activitiesStart,
      @NonNull LinearLayout eridersFlyout, @NonNull ImageView gpsImage,
      @NonNull ImageView startFragmentCalendarIcon) {
    this.rootView = rootView;
    this.activitiesStart = activitiesStart;
    this.eridersFlyout = eridersFlyout;
    this.gpsImage = gpsImage;
    this.startFragmentCalendarIcon = startFragmentCalendarIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartTrainingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.start_training, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartTrainingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      id = R.id.activities_start;
      TextView activitiesStart = ViewBindings.findChildViewById(rootView, id);
      if (activitiesStart == null) {
        break missingId;
      }

      id = R.id.eriders_flyout;
      LinearLayout eridersFlyout = ViewBindings.findChildViewById(rootView, id);
      if (eridersFlyout == null) {
        break missingId;
      }

      id = R.id.gps_image;
      ImageView gpsImage = ViewBindings.findChildViewById(rootView, id);
      if (gpsImage == null) {
        break missingId;
      }

      id = R.id.start_fragment_calendar_icon;
      ImageView startFragmentCalendarIcon = ViewBindings.findChildViewById(rootView, id);
      if (startFragmentCalendarIcon == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new StartTrainingBinding((LinearLayout) rootView, activitiesStart, eridersFlyout,
          gpsImage, startFragmentCalendarIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
