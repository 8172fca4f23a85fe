/*
 * Binds the ground pie-chart layout: a PieChart with its holder layout, four TextView labels, a
 * loading container and a frame layout. inflate creates the root detached, adds it to the parent
 * when attachToParent is set, and passes it to bind. bind looks up the eight ids in a fixed order
 * and returns a binding only if every one is present. Otherwise it throws a NullPointerException
 * naming the first id that was missing, so later absences stay unreported.
 */
package app.ui.binding;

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

import com.github.mikephil.charting.charts.PieChart;

import horse.schvung.equilab.R;

public final class PieChartBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * The holder and the chart inside it are bound separately. Callers can toggle or size the
   * container without going through the chart view.
   */
  @NonNull
  public final LinearLayout graphPieHolderView;

  @NonNull
  public final PieChart graphPieView;

  /**
   * All four labels are required. If the layout lacks any one of them, binding fails as a whole
   * instead of leaving that field null.
   */
  @NonNull
  public final TextView hardLabel;

  @NonNull
  public final RelativeLayout loadingNewHorseGroundChart;

  @NonNull
  public final TextView mediumLabel;

  @NonNull
  public final TextView mixedLabel;

  @NonNull
  public final FrameLayout reactPieChart;

  @NonNull
  public final TextView softLabel;

  public PieChartBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout graphPieHolderView, @NonNull PieChart graphPieView,
      @NonNull TextView hardLabel, @NonNull RelativeLayout loadingNewHorseGroundChart,
      @NonNull TextView mediumLabel, @NonNull TextView mixedLabel,
      @NonNull FrameLayout reactPieChart, @NonNull TextView softLabel) {
    this.rootView = rootView;
    this.graphPieHolderView = graphPieHolderView;
    this.graphPieView = graphPieView;
    this.hardLabel = hardLabel;
    this.loadingNewHorseGroundChart = loadingNewHorseGroundChart;
    this.mediumLabel = mediumLabel;
    this.mixedLabel = mixedLabel;
    this.reactPieChart = reactPieChart;
    this.softLabel = softLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PieChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PieChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams here. When attachToParent is true it must be
    // non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_pie_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PieChartBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    missingId: {
      // The check order is graphPieHolderView first and softLabel last. If hardLabel and softLabel
      // are both absent, hardLabel is the one reported.
      id = R.id.graphPieHolderView;
      LinearLayout graphPieHolderView = ViewBindings.findChildViewById(rootView, id);
      if (graphPieHolderView == null) {
        break missingId;
      }

      id = R.id.graphPieView;
      PieChart graphPieView = ViewBindings.findChildViewById(rootView, id);
      if (graphPieView == null) {
        break missingId;
      }

      id = R.id.hardLabel;
      TextView hardLabel = ViewBindings.findChildViewById(rootView, id);
      if (hardLabel == null) {
        break missingId;
      }

      id = R.id.loadingNewHorseGroundChart;
      RelativeLayout loadingNewHorseGroundChart = ViewBindings.findChildViewById(rootView, id);
      if (loadingNewHorseGroundChart == null) {
        break missingId;
      }

      id = R.id.mediumLabel;
      TextView mediumLabel = ViewBindings.findChildViewById(rootView, id);
      if (mediumLabel == null) {
        break missingId;
      }

      id = R.id.mixedLabel;
      TextView mixedLabel = ViewBindings.findChildViewById(rootView, id);
      if (mixedLabel == null) {
        break missingId;
      }

      id = R.id.react_pieChart;
      FrameLayout reactPieChart = ViewBindings.findChildViewById(rootView, id);
      if (reactPieChart == null) {
        break missingId;
      }

      id = R.id.softLabel;
      TextView softLabel = ViewBindings.findChildViewById(rootView, id);
      if (softLabel == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed. A different root type fails with
      // ClassCastException after all eight lookups have passed.
      return new PieChartBinding((LinearLayout) rootView, graphPieHolderView, graphPieView,
          hardLabel, loadingNewHorseGroundChart, mediumLabel, mixedLabel, reactPieChart, softLabel);
    }
    // This line is reached only through a break, so id is the lookup that returned null. For
    // example, a missing mixedLabel gives "horse.schvung.equilab:id/mixedLabel".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
