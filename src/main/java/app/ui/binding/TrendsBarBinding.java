/*
 * Binds the views of the trends_bar layout to typed fields. inflate builds the layout and hands
 * its root to bind. bind finds six child views by id and stops at the first missing one with a
 * NullPointerException that names it; if all are found, it returns a binding that wraps them with
 * the root. The fields are final and set once in the constructor, so each instance belongs to one
 * inflated layout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import horse.schvung.equilab.R;

/**
 * Binding for trends_bar, the bar chart page of the trends pager, with its title, legends and
 * loading indicator.
 */
public final class TrendsBarBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView axisLeftMax2;

  /**
   * This is the chart view itself; bind only locates it and sets nothing on it.
   */
  @NonNull
  public final BarChart barChart;

  @NonNull
  public final TextView chartTitle;

  @NonNull
  public final LinearLayout gaitLegend;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final LinearLayout toltLegend;

  public TrendsBarBinding(@NonNull LinearLayout rootView, @NonNull TextView axisLeftMax2,
      @NonNull BarChart barChart, @NonNull TextView chartTitle, @NonNull LinearLayout gaitLegend,
      @NonNull ProgressBar loadingIndicator, @NonNull LinearLayout toltLegend) {
    this.rootView = rootView;
    this.axisLeftMax2 = axisLeftMax2;
    this.barChart = barChart;
    this.chartTitle = chartTitle;
    this.gaitLegend = gaitLegend;
    this.loadingIndicator = loadingIndicator;
    this.toltLegend = toltLegend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrendsBarBinding inflate(@NonNull LayoutInflater inflater) {
    // This short form has no parent and does no attaching, so the caller adds getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrendsBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes inflate return the layout root rather than the parent, so bind
    // searches the right tree; when asked, attaching is done by hand below.
    View root = inflater.inflate(R.layout.trends_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrendsBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    // The labeled block lets a failed lookup jump straight to the error code after it, skipping
    // the remaining lookups and the constructor; lookups follow the constructor's argument order.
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

      id = R.id.chart_title;
      TextView chartTitle = ViewBindings.findChildViewById(rootView, id);
      if (chartTitle == null) {
        break missingId;
      }

      id = R.id.gait_legend;
      LinearLayout gaitLegend = ViewBindings.findChildViewById(rootView, id);
      if (gaitLegend == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.tolt_legend;
      LinearLayout toltLegend = ViewBindings.findChildViewById(rootView, id);
      if (toltLegend == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new TrendsBarBinding((LinearLayout) rootView, axisLeftMax2, barChart, chartTitle,
          gaitLegend, loadingIndicator, toltLegend);
    }
    // This is reached only by a break, with id still holding the failed view's id. For example, a
    // missing tolt_legend, the last lookup, is reported only after the first five were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
