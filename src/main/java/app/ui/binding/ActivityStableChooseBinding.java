/*
 * Binds the twelve child views of the activity_stable_choose layout into final typed fields, one
 * of them through a nested IntroStableBinding. Callers inflate the layout with an inflate overload
 * or hand an existing root to bind, and inflate always ends in bind. bind checks the children one
 * by one in a fixed order and stops at the first missing one, throwing with that id's resource
 * name. An instance returned by bind therefore has no null field, and its root is the
 * RelativeLayout that was passed in.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

public final class ActivityStableChooseBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final IntroStableBinding contentStable;

  @NonNull
  public final EditText editTextStableName;

  @NonNull
  public final Button introAddNewStable;

  /**
   * The ids for this field, for the next field and for introViewAddStable use underscore names
   * (intro_cantfindstable_txt, intro_cantfindstableView, intro_viewaddstable), so they do not
   * match the field names.
   */
  @NonNull
  public final TextView introCantFindStableText;

  @NonNull
  public final LinearLayout introCantFindStableView;

  @NonNull
  public final ImageView introStableBack;

  @NonNull
  public final LinearLayout introViewAddStable;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final EditText searchView;

  @NonNull
  public final RecyclerView stableList;

  @NonNull
  public final AppBarLayout topPanelIntro;

  @NonNull
  public final ViewAnimator viewAnimatorStable;

  /**
   * Takes the views in the same order as the fields; bind checks that each one exists before
   * calling this.
   */
  public ActivityStableChooseBinding(@NonNull RelativeLayout root,
      @NonNull IntroStableBinding contentStable, @NonNull EditText editTextStableName,
      @NonNull Button introAddNewStable, @NonNull TextView introCantFindStableText,
      @NonNull LinearLayout introCantFindStableView, @NonNull ImageView introStableBack,
      @NonNull LinearLayout introViewAddStable, @NonNull ProgressBar loadingProgress,
      @NonNull EditText searchView, @NonNull RecyclerView stableList,
      @NonNull AppBarLayout topPanelIntro, @NonNull ViewAnimator viewAnimatorStable) {
    this.root = root;
    this.contentStable = contentStable;
    this.editTextStableName = editTextStableName;
    this.introAddNewStable = introAddNewStable;
    this.introCantFindStableText = introCantFindStableText;
    this.introCantFindStableView = introCantFindStableView;
    this.introStableBack = introStableBack;
    this.introViewAddStable = introViewAddStable;
    this.loadingProgress = loadingProgress;
    this.searchView = searchView;
    this.stableList = stableList;
    this.topPanelIntro = topPanelIntro;
    this.viewAnimatorStable = viewAnimatorStable;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityStableChooseBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand that inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStableChooseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets attach false and the view is added afterwards, so a true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_stable_choose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStableChooseBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id before searching, so a break carries out the id of the view that was not
    // found; with twelve lookups, a layout lacking only stablelist passes the nine checks before
    // it, and the message names the stablelist resource.
    missingId: {
      id = R.id.contentStable;
      View contentStable = ViewBindings.findChildViewById(rootView, id);
      if (contentStable == null) {
        break missingId;
      }
      // The included view is wrapped by IntroStableBinding.bind right away, before the eleven
      // remaining lookups run.
      IntroStableBinding binding_contentStable = IntroStableBinding.bind(contentStable);

      id = R.id.editTextStableName;
      EditText editTextStableName = ViewBindings.findChildViewById(rootView, id);
      if (editTextStableName == null) {
        break missingId;
      }

      id = R.id.introAddNewStable;
      Button introAddNewStable = ViewBindings.findChildViewById(rootView, id);
      if (introAddNewStable == null) {
        break missingId;
      }

      id = R.id.intro_cantfindstable_txt;
      TextView introCantFindStableText = ViewBindings.findChildViewById(rootView, id);
      if (introCantFindStableText == null) {
        break missingId;
      }

      id = R.id.intro_cantfindstableView;
      LinearLayout introCantFindStableView = ViewBindings.findChildViewById(rootView, id);
      if (introCantFindStableView == null) {
        break missingId;
      }

      id = R.id.introStableBack;
      ImageView introStableBack = ViewBindings.findChildViewById(rootView, id);
      if (introStableBack == null) {
        break missingId;
      }

      id = R.id.intro_viewaddstable;
      LinearLayout introViewAddStable = ViewBindings.findChildViewById(rootView, id);
      if (introViewAddStable == null) {
        break missingId;
      }

      // The view with id loadingPro feeds the loadingProgress field, so the id and field names
      // differ.
      id = R.id.loadingPro;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.searchView;
      EditText searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.stablelist;
      RecyclerView stableList = ViewBindings.findChildViewById(rootView, id);
      if (stableList == null) {
        break missingId;
      }

      id = R.id.topPanelIntro;
      AppBarLayout topPanelIntro = ViewBindings.findChildViewById(rootView, id);
      if (topPanelIntro == null) {
        break missingId;
      }

      id = R.id.viewAnimatorStable;
      ViewAnimator viewAnimatorStable = ViewBindings.findChildViewById(rootView, id);
      if (viewAnimatorStable == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after all twelve children are found; any other root type
      // throws ClassCastException here.
      return new ActivityStableChooseBinding((RelativeLayout) rootView, binding_contentStable,
          editTextStableName, introAddNewStable, introCantFindStableText, introCantFindStableView,
          introStableBack, introViewAddStable, loadingProgress, searchView, stableList, topPanelIntro,
          viewAnimatorStable);
    }
    // getResourceName turns the integer id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
