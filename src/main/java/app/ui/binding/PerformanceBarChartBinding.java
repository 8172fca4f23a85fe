/*
 * Binds the performance bar-chart layout: two BarChart views, two image views, a loading container
 * and a frame layout, each kept in a final field once found. Both inflate overloads create the
 * view detached, add it to the parent only when asked, then hand it to bind. bind resolves the six
 * ids in a fixed order and stops at the first one absent, throwing with its resource name. A
 * binding is returned only when all six lookups succeed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import horse.schvung.equilab.R;

public final class PerformanceBarChartBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView happyHorse;

  @NonNull
  public final ImageView happyRider;

  @NonNull
  public final RelativeLayout loadingNewHorsePerformanceBarChart;

  /**
   * The binding only hands over the chart instances and sets no data or styling on them. Callers
   * configure both charts themselves.
   */
  @NonNull
  public final BarChart performanceHorseChart2;

  @NonNull
  public final BarChart performanceHumanChart2;

  @NonNull
  public final FrameLayout reactPerformance;

  public PerformanceBarChartBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView happyHorse, @NonNull ImageView happyRider,
      @NonNull RelativeLayout loadingNewHorsePerformanceBarChart,
      @NonNull BarChart performanceHorseChart2, @NonNull BarChart performanceHumanChart2,
      @NonNull FrameLayout reactPerformance) {
    this.rootView = rootView;
    this.happyHorse = happyHorse;
    this.happyRider = happyRider;
    this.loadingNewHorsePerformanceBarChart = loadingNewHorsePerformanceBarChart;
    this.performanceHorseChart2 = performanceHorseChart2;
    this.performanceHumanChart2 = performanceHumanChart2;
    this.reactPerformance = reactPerformance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PerformanceBarChartBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to produce LayoutParams from.
    // They take effect only once the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PerformanceBarChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build LayoutParams suited to that parent.
    // Attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_performance_bar_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PerformanceBarChartBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      // Lookups run in this order and exit at the first null. If both happyHorse and
      // react_performance are missing, only happyHorse appears in the exception.
      id = R.id.happyHorse;
      ImageView happyHorse = ViewBindings.findChildViewById(rootView, id);
      if (happyHorse == null) {
        break missingId;
      }

      id = R.id.happyRider;
      ImageView happyRider = ViewBindings.findChildViewById(rootView, id);
      if (happyRider == null) {
        break missingId;
      }

      id = R.id.loadingNewHorsePerformanceBarChart;
      RelativeLayout loadingNewHorsePerformanceBarChart = ViewBindings.findChildViewById(rootView, id);
      if (loadingNewHorsePerformanceBarChart == null) {
        break missingId;
      }

      id = R.id.performanceHorseChart2;
      BarChart performanceHorseChart2 = ViewBindings.findChildViewById(rootView, id);
      if (performanceHorseChart2 == null) {
        break missingId;
      }

      id = R.id.performanceHumanChart2;
      BarChart performanceHumanChart2 = ViewBindings.findChildViewById(rootView, id);
      if (performanceHumanChart2 == null) {
        break missingId;
      }

      id = R.id.react_performance;
      FrameLayout reactPerformance = ViewBindings.findChildViewById(rootView, id);
      if (reactPerformance == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, otherwise ClassCastException is
      // thrown. Fields are assigned in the same order as the constructor's parameters.
      return new PerformanceBarChartBinding((LinearLayout) rootView, happyHorse, happyRider,
          loadingNewHorsePerformanceBarChart, performanceHorseChart2, performanceHumanChart2,
          reactPerformance);
    }
    // The id still holds the last value assigned before the break. For a missing
    // performanceHumanChart2 the message names "horse.schvung.equilab:id/performanceHumanChart2".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
