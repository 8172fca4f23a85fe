/*
 * Holds typed references to the views of the activity_during_training layout, so callers reach
 * them as fields instead of repeated lookups. inflate builds the view tree and hands its root to
 * bind, and bind can also be called on a tree that already exists. bind looks up each required id
 * in a fixed order and wraps two of the found views in the nested DistanceTimeMapBinding and
 * TrainingStatsBinding. The first id that cannot be found ends binding with a NullPointerException
 * naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import horse.schvung.equilab.R;

public final class DuringTrainingBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Found under R.id.audio_cue_view, not under an id that matches the field name.
   */
  @NonNull
  public final ImageView lanneTroView;

  /**
   * Nested binding over the view found at R.id.during_view1, so that view's own children are
   * reached through it rather than through this class.
   */
  @NonNull
  public final DistanceTimeMapBinding duringView1;

  @NonNull
  public final TrainingStatsBinding duringView2;

  @NonNull
  public final RelativeLayout loadingProgress;

  @NonNull
  public final ImageButton pausePlayButton;

  @NonNull
  public final SegmentedButtonGroup segmentedMapTrack;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final ViewPager viewPager;

  public DuringTrainingBinding(@NonNull LinearLayout rootView, @NonNull ImageView lanneTroView,
      @NonNull DistanceTimeMapBinding duringView1, @NonNull TrainingStatsBinding duringView2,
      @NonNull RelativeLayout loadingProgress, @NonNull ImageButton pausePlayButton,
      @NonNull SegmentedButtonGroup segmentedMapTrack, @NonNull ImageButton stopButton,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.lanneTroView = lanneTroView;
    this.duringView1 = duringView1;
    this.duringView2 = duringView2;
    this.loadingProgress = loadingProgress;
    this.pausePlayButton = pausePlayButton;
    this.segmentedMapTrack = segmentedMapTrack;
    this.stopButton = stopButton;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DuringTrainingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DuringTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build layout params from parent
    // without adding the view, so the view is added at most once, below.
    View root = inflater.inflate(R.layout.activity_during_training, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DuringTrainingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before its lookup, so on any break, id holds the first id in this
    // order that was not found.
    missingId: {
      id = R.id.audio_cue_view;
      ImageView lanneTroView = ViewBindings.findChildViewById(rootView, id);
      if (lanneTroView == null) {
        break missingId;
      }

      id = R.id.during_view1;
      View duringView1 = ViewBindings.findChildViewById(rootView, id);
      if (duringView1 == null) {
        break missingId;
      }
      // The nested bind runs right after its lookup, so a view missing inside during_view1 throws
      // from DistanceTimeMapBinding before any later id here is checked.
      DistanceTimeMapBinding duringView1Binding = DistanceTimeMapBinding.bind(duringView1);

      id = R.id.during_view2;
      View duringView2 = ViewBindings.findChildViewById(rootView, id);
      if (duringView2 == null) {
        break missingId;
      }
      // TrainingStatsBinding.bind needs this view to be a LinearLayout holding all 27 of its ids;
      // if one of them is missing, the exception message names that inner id, not during_view2.
      TrainingStatsBinding duringView2Binding = TrainingStatsBinding.bind(duringView2);

      id = R.id.loadingProgress;
      RelativeLayout loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.pause_play_button;
      ImageButton pausePlayButton = ViewBindings.findChildViewById(rootView, id);
      if (pausePlayButton == null) {
        break missingId;
      }

      id = R.id.segmentedMapTrack;
      SegmentedButtonGroup segmentedMapTrack = ViewBindings.findChildViewById(rootView, id);
      if (segmentedMapTrack == null) {
        break missingId;
      }

      id = R.id.stop_button;
      ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout; otherwise a
      // ClassCastException is thrown here, after every lookup has succeeded.
      return new DuringTrainingBinding((LinearLayout) rootView, lanneTroView, duringView1Binding,
          duringView2Binding, loadingProgress, pausePlayButton, segmentedMapTrack, stopButton,
          viewPager);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, so if
    // pause_play_button is absent, the message ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
