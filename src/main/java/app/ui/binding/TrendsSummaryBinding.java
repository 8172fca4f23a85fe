/*
 * Binds the views of the trends_summary layout to typed fields. inflate builds the layout and
 * passes its root to bind, which looks up fifteen child views by id in a fixed order. bind fails
 * on the first view that is absent; otherwise it wraps all fifteen with the root in a new
 * instance. Callers reach the views through the final fields, and getRoot gives the root to place
 * on a page. Nothing changes after construction, so a binding stays tied to the one layout it was
 * built from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Binding for trends_summary, the first page of the trends pager: totals, trail distance and
 * turns.
 */
public final class TrendsSummaryBinding implements ViewBinding {
  /**
   * This is the same object that getRoot returns; views in the layout without a field of their own
   * can still be found under it.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout leftTurnsContainer;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final LinearLayout rightTurnsContainer;

  @NonNull
  public final LinearLayout summaryContent;

  @NonNull
  public final TextView totalCountText;

  @NonNull
  public final TextView totalDistanceText;

  @NonNull
  public final TextView totalLabelText;

  @NonNull
  public final TextView totalTimeText;

  @NonNull
  public final ImageButton trailButton;

  @NonNull
  public final TextView trailDistanceText;

  @NonNull
  public final LinearLayout trailSection;

  @NonNull
  public final TextView trailTitleText;

  @NonNull
  public final TextView turnsLabel;

  @NonNull
  public final LinearLayout turnsSection;

  /**
   * The constructor only stores the views and checks none of them, so code calling it directly
   * instead of through bind must pass views that really exist.
   */
  public TrendsSummaryBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyText,
      @NonNull LinearLayout leftTurnsContainer, @NonNull ProgressBar loadingIndicator,
      @NonNull LinearLayout rightTurnsContainer, @NonNull LinearLayout summaryContent,
      @NonNull TextView totalCountText, @NonNull TextView totalDistanceText,
      @NonNull TextView totalLabelText, @NonNull TextView totalTimeText,
      @NonNull ImageButton trailButton, @NonNull TextView trailDistanceText,
      @NonNull LinearLayout trailSection, @NonNull TextView trailTitleText,
      @NonNull TextView turnsLabel, @NonNull LinearLayout turnsSection) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.leftTurnsContainer = leftTurnsContainer;
    this.loadingIndicator = loadingIndicator;
    this.rightTurnsContainer = rightTurnsContainer;
    this.summaryContent = summaryContent;
    this.totalCountText = totalCountText;
    this.totalDistanceText = totalDistanceText;
    this.totalLabelText = totalLabelText;
    this.totalTimeText = totalTimeText;
    this.trailButton = trailButton;
    this.trailDistanceText = trailDistanceText;
    this.trailSection = trailSection;
    this.trailTitleText = trailTitleText;
    this.turnsLabel = turnsLabel;
    this.turnsSection = turnsSection;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the caller attaches the root itself; in this form attachToParent
   * is false.
   */
  @NonNull
  public static TrendsSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrendsSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to inflate. The parent still supplies layout params for the
    // root, but inflate returns the layout's own root, which is what bind must search; adding it
    // to the parent happens below only when asked.
    View root = inflater.inflate(R.layout.trends_summary, parent, false);
    // With attachToParent true, the parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrendsSummaryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    // Lookups run in the constructor's field order. The first null breaks out with id still set to
    // that view's id, and the lookups after it never run.
    missingId: {
      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.left_turns_container;
      LinearLayout leftTurnsContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftTurnsContainer == null) {
        break missingId;
      }

      // The id name loading_indicator also appears in trends_bar; the search stays under this
      // rootView, so the two pages do not pick up each other's indicator.
      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.right_turns_container;
      LinearLayout rightTurnsContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightTurnsContainer == null) {
        break missingId;
      }

      id = R.id.summary_content;
      LinearLayout summaryContent = ViewBindings.findChildViewById(rootView, id);
      if (summaryContent == null) {
        break missingId;
      }

      id = R.id.total_count_text;
      TextView totalCountText = ViewBindings.findChildViewById(rootView, id);
      if (totalCountText == null) {
        break missingId;
      }

      id = R.id.total_distance_text;
      TextView totalDistanceText = ViewBindings.findChildViewById(rootView, id);
      if (totalDistanceText == null) {
        break missingId;
      }

      id = R.id.total_label_text;
      TextView totalLabelText = ViewBindings.findChildViewById(rootView, id);
      if (totalLabelText == null) {
        break missingId;
      }

      id = R.id.total_time_text;
      TextView totalTimeText = ViewBindings.findChildViewById(rootView, id);
      if (totalTimeText == null) {
        break missingId;
      }

      // The generic result of findChildViewById is cast to the declared type on assignment, so a
      // view of another kind under trail_button throws ClassCastException here instead of breaking
      // out.
      id = R.id.trail_button;
      ImageButton trailButton = ViewBindings.findChildViewById(rootView, id);
      if (trailButton == null) {
        break missingId;
      }

      id = R.id.trail_distance_text;
      TextView trailDistanceText = ViewBindings.findChildViewById(rootView, id);
      if (trailDistanceText == null) {
        break missingId;
      }

      id = R.id.trail_section;
      LinearLayout trailSection = ViewBindings.findChildViewById(rootView, id);
      if (trailSection == null) {
        break missingId;
      }

      id = R.id.trail_title_text;
      TextView trailTitleText = ViewBindings.findChildViewById(rootView, id);
      if (trailTitleText == null) {
        break missingId;
      }

      id = R.id.turns_label;
      TextView turnsLabel = ViewBindings.findChildViewById(rootView, id);
      if (turnsLabel == null) {
        break missingId;
      }

      id = R.id.turns_section;
      LinearLayout turnsSection = ViewBindings.findChildViewById(rootView, id);
      if (turnsSection == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new TrendsSummaryBinding((LinearLayout) rootView, emptyText, leftTurnsContainer,
          loadingIndicator, rightTurnsContainer, summaryContent, totalCountText, totalDistanceText,
          totalLabelText, totalTimeText, trailButton, trailDistanceText, trailSection,
          trailTitleText, turnsLabel, turnsSection);
    }
    // This is reached only after a failed lookup, and id is the one set just before it. For
    // example, a missing turns_section leaves id as R.id.turns_section, and the message ends with
    // that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
