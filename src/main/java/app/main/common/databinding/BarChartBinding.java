package app.main.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import horse.schvung.equilab.R;

/**
 * Binding for fragment_bar_chart, the gait distribution and distance bar chart page.
 */
public final class BarChartBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView axisLeftMax2;

  @NonNull
  public final BarChart barChart;

  @NonNull
  public final TextView distrubutionHeaderBarChart;

  @NonNull
  public final RelativeLayout loadingNewHorseBarChart;

  @NonNull
  public final FrameLayout reactBarChart;

  @NonNull
  public final LinearLayout showToltHolder2;

  @NonNull
  public final LinearLayout topGaitDescription2;

  public BarChartBinding(@NonNull LinearLayout rootView, @NonNull TextView axisLeftMax2,
      @NonNull BarChart barChart, @NonNull TextView distrubutionHeaderBarChart,
      @NonNull RelativeLayout loadingNewHorseBarChart, @NonNull FrameLayout reactBarChart,
      @NonNull LinearLayout showToltHolder2, @NonNull LinearLayout topGaitDescription2) {
    this.rootView = rootView;
    this.axisLeftMax2 = axisLeftMax2;
    this.barChart = barChart;
    this.distrubutionHeaderBarChart = distrubutionHeaderBarChart;
    this.loadingNewHorseBarChart = loadingNewHorseBarChart;
    this.reactBarChart = reactBarChart;
    this.showToltHolder2 = showToltHolder2;
    this.topGaitDescription2 = topGaitDescription2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BarChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BarChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_bar_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BarChartBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      id = R.id.axisLeftMax2;
      TextView axisLeftMax2 = ViewBindings.findChildViewById(rootView, id);
      if (axisLeftMax2 == null) {
        break missingId;
      }

      id = R.id.barChart;
      BarChart barChart = ViewBindings.findChildViewById(rootView, id);
      if (barChart == null) {
        break missingId;
      }

      id = R.id.distrubutionHeaderBarChart;
      TextView distrubutionHeaderBarChart = ViewBindings.findChildViewById(rootView, id);
      if (distrubutionHeaderBarChart == null) {
        break missingId;
      }

      id = R.id.loadingNewHorseBarChart;
      RelativeLayout loadingNewHorseBarChart = ViewBindings.findChildViewById(rootView, id);
      if (loadingNewHorseBarChart == null) {
        break missingId;
      }

      id = R.id.react_barChart;
      FrameLayout reactBarChart = ViewBindings.findChildViewById(rootView, id);
      if (reactBarChart == null) {
        break missingId;
      }

      id = R.id.showToltHolder2;
      LinearLayout showToltHolder2 = ViewBindings.findChildViewById(rootView, id);
      if (showToltHolder2 == null) {
        break missingId;
      }

      id = R.id.topGaitDescription2;
      LinearLayout topGaitDescription2 = ViewBindings.findChildViewById(rootView, id);
      if (topGaitDescription2 == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new BarChartBinding((LinearLayout) rootView, axisLeftMax2, barChart,
          distrubutionHeaderBarChart, loadingNewHorseBarChart, reactBarChart, showToltHolder2,
          topGaitDescription2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
