package app.main.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.HorizontalBarChart;

import horse.schvung.equilab.R;

/**
 * Binding for fragment_graph_fragments, the summary and turns page.
 */
public final class GraphBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView distrubutionHeader;

  @NonNull
  public final RelativeLayout loadingNewHorse;

  @NonNull
  public final TextView nrOfActivities;

  @NonNull
  public final TextView nrOfHours;

  @NonNull
  public final TextView nrOfKm;

  @NonNull
  public final TextView nrOfTrailKm;

  @NonNull
  public final TextView placeholderTotalDistance;

  @NonNull
  public final TextView placeholderTrailKm;

  @NonNull
  public final FrameLayout reactNativeGaitsBar;

  @NonNull
  public final FrameLayout reactSummaryTurns;

  @NonNull
  public final LinearLayout summary;

  @NonNull
  public final LinearLayout trailDistance;

  @NonNull
  public final ImageButton trailHelpButton;

  @NonNull
  public final HorizontalBarChart trendBarChart;

  @NonNull
  public final RelativeLayout trendBarChartView;

  @NonNull
  public final LinearLayout turnBarChartView;

  @NonNull
  public final LinearLayout turnNormalBarChartView;

  @NonNull
  public final LinearLayout turnTotalBarChartView;

  public GraphBinding(@NonNull LinearLayout rootView, @NonNull TextView distrubutionHeader,
      @NonNull RelativeLayout loadingNewHorse, @NonNull TextView nrOfActivities,
      @NonNull TextView nrOfHours, @NonNull TextView nrOfKm, @NonNull TextView nrOfTrailKm,
      @NonNull TextView placeholderTotalDistance, @NonNull TextView placeholderTrailKm,
      @NonNull FrameLayout reactNativeGaitsBar, @NonNull FrameLayout reactSummaryTurns,
      @NonNull LinearLayout summary, @NonNull LinearLayout trailDistance,
      @NonNull ImageButton trailHelpButton, @NonNull HorizontalBarChart trendBarChart,
      @NonNull RelativeLayout trendBarChartView, @NonNull LinearLayout turnBarChartView,
      @NonNull LinearLayout turnNormalBarChartView, @NonNull LinearLayout turnTotalBarChartView) {
    this.rootView = rootView;
    this.distrubutionHeader = distrubutionHeader;
    this.loadingNewHorse = loadingNewHorse;
    this.nrOfActivities = nrOfActivities;
    this.nrOfHours = nrOfHours;
    this.nrOfKm = nrOfKm;
    this.nrOfTrailKm = nrOfTrailKm;
    this.placeholderTotalDistance = placeholderTotalDistance;
    this.placeholderTrailKm = placeholderTrailKm;
    this.reactNativeGaitsBar = reactNativeGaitsBar;
    this.reactSummaryTurns = reactSummaryTurns;
    this.summary = summary;
    this.trailDistance = trailDistance;
    this.trailHelpButton = trailHelpButton;
    this.trendBarChart = trendBarChart;
    this.trendBarChartView = trendBarChartView;
    this.turnBarChartView = turnBarChartView;
    this.turnNormalBarChartView = turnNormalBarChartView;
    this.turnTotalBarChartView = turnTotalBarChartView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GraphBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GraphBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_graph_fragments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GraphBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      id = R.id.distrubutionHeader;
      TextView distrubutionHeader = ViewBindings.findChildViewById(rootView, id);
      if (distrubutionHeader == null) {
        break missingId;
      }

      id = R.id.loadingNewHorse;
      RelativeLayout loadingNewHorse = ViewBindings.findChildViewById(rootView, id);
      if (loadingNewHorse == null) {
        break missingId;
      }

      id = R.id.nrOfActivities;
      TextView nrOfActivities = ViewBindings.findChildViewById(rootView, id);
      if (nrOfActivities == null) {
        break missingId;
      }

      id = R.id.nrOfHours;
      TextView nrOfHours = ViewBindings.findChildViewById(rootView, id);
      if (nrOfHours == null) {
        break missingId;
      }

      id = R.id.nrOfKm;
      TextView nrOfKm = ViewBindings.findChildViewById(rootView, id);
      if (nrOfKm == null) {
        break missingId;
      }

      id = R.id.nrOfTrailKm;
      TextView nrOfTrailKm = ViewBindings.findChildViewById(rootView, id);
      if (nrOfTrailKm == null) {
        break missingId;
      }

      id = R.id.placeholderTotalDistance;
      TextView placeholderTotalDistance = ViewBindings.findChildViewById(rootView, id);
      if (placeholderTotalDistance == null) {
        break missingId;
      }

      id = R.id.placeholderTrailKm;
      TextView placeholderTrailKm = ViewBindings.findChildViewById(rootView, id);
      if (placeholderTrailKm == null) {
        break missingId;
      }

      id = R.id.react_native_gaits_bar;
      FrameLayout reactNativeGaitsBar = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeGaitsBar == null) {
        break missingId;
      }

      id = R.id.react_summary_turns;
      FrameLayout reactSummaryTurns = ViewBindings.findChildViewById(rootView, id);
      if (reactSummaryTurns == null) {
        break missingId;
      }

      id = R.id.summary;
      LinearLayout summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.trailDistance;
      LinearLayout trailDistance = ViewBindings.findChildViewById(rootView, id);
      if (trailDistance == null) {
        break missingId;
      }

      id = R.id.trailHelpButton;
      ImageButton trailHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (trailHelpButton == null) {
        break missingId;
      }

      id = R.id.trendBarChart;
      HorizontalBarChart trendBarChart = ViewBindings.findChildViewById(rootView, id);
      if (trendBarChart == null) {
        break missingId;
      }

      id = R.id.trendBarChartView;
      RelativeLayout trendBarChartView = ViewBindings.findChildViewById(rootView, id);
      if (trendBarChartView == null) {
        break missingId;
      }

      id = R.id.turnBarChartView;
      LinearLayout turnBarChartView = ViewBindings.findChildViewById(rootView, id);
      if (turnBarChartView == null) {
        break missingId;
      }

      id = R.id.turnNormalBarChartView;
      LinearLayout turnNormalBarChartView = ViewBindings.findChildViewById(rootView, id);
      if (turnNormalBarChartView == null) {
        break missingId;
      }

      id = R.id.turnTotalBarChartView;
      LinearLayout turnTotalBarChartView = ViewBindings.findChildViewById(rootView, id);
      if (turnTotalBarChartView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new GraphBinding((LinearLayout) rootView, distrubutionHeader, loadingNewHorse,
          nrOfActivities, nrOfHours, nrOfKm, nrOfTrailKm, placeholderTotalDistance,
          placeholderTrailKm, reactNativeGaitsBar, reactSummaryTurns, summary, trailDistance,
          trailHelpButton, trendBarChart, trendBarChartView, turnBarChartView,
          turnNormalBarChartView, turnTotalBarChartView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
