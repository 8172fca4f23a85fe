/*
 * Holds typed references to the views of the activity_horse_profile layout so callers can reach
 * them without their own ID lookups. The inflate overloads build the view tree and pass its root
 * to bind. Bind finds each required child by ID in a fixed order and builds the instance, or
 * throws an exception naming the first ID it could not find. The group view and the four horse
 * info rows are wrapped by calling ListItemBinding.bind and InfoItemBinding.bind on the child view
 * found for each. Every field is final, so an instance keeps the same views for its whole life.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import horse.schvung.equilab.R;

/**
 * Instances come from bind, or from inflate, which ends in bind, so every field refers to a view
 * that was present under the given root.
 */
public final class ActivityHorseProfileBinding implements ViewBinding {
  /**
   * Top-level view of the layout; bind does not look it up by ID but casts the view it was given.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout addRider;

  @NonNull
  public final ImageView addRiderIcon;

  @NonNull
  public final ProgressBar addRiderLoading;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView badgeNumber;

  @NonNull
  public final TextView chat;

  @NonNull
  public final ImageView chatIcon;

  /**
   * Kept as a nested binding rather than a raw view, so the inner views of group_view are reached
   * through ListItemBinding's own fields.
   */
  @NonNull
  public final ListItemBinding groupView;

  /**
   * The four horse info rows share InfoItemBinding, so each gives the same inner view fields,
   * bound to a different child of the layout.
   */
  @NonNull
  public final InfoItemBinding horseBirthYear;

  @NonNull
  public final InfoItemBinding horseBreed;

  @NonNull
  public final InfoItemBinding horseDiscipline;

  @NonNull
  public final InfoItemBinding horseGender;

  @NonNull
  public final CollapsingToolbarLayout horseProfileCollapsingToolbar;

  @NonNull
  public final View horseProfileGradientBottom;

  @NonNull
  public final View horseProfileGradientTop;

  @NonNull
  public final ImageView horseProfileImage;

  @NonNull
  public final Toolbar horseProfileToolbar;

  @NonNull
  public final LinearLayout profileChooseStable;

  @NonNull
  public final TextView profileStableString;

  @NonNull
  public final LinearLayout recordsDividerLine;

  @NonNull
  public final ImageView recordsIcon;

  @NonNull
  public final TextView recordsNewIndicator;

  @NonNull
  public final TextView recordsText;

  @NonNull
  public final RelativeLayout recordsView;

  @NonNull
  public final RecyclerView riderList;

  @NonNull
  public final RelativeLayout teamChatCard;

  @NonNull
  public final TextView teamFooter;

  /**
   * Only stores the views it is given and checks nothing; bind is the path that confirms each view
   * was found before calling it.
   */
  public ActivityHorseProfileBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout addRider, @NonNull ImageView addRiderIcon,
      @NonNull ProgressBar addRiderLoading, @NonNull AppBarLayout appBar,
      @NonNull TextView badgeNumber, @NonNull TextView chat, @NonNull ImageView chatIcon,
      @NonNull ListItemBinding groupView, @NonNull InfoItemBinding horseBirthYear,
      @NonNull InfoItemBinding horseBreed, @NonNull InfoItemBinding horseDiscipline,
      @NonNull InfoItemBinding horseGender,
      @NonNull CollapsingToolbarLayout horseProfileCollapsingToolbar,
      @NonNull View horseProfileGradientBottom, @NonNull View horseProfileGradientTop,
      @NonNull ImageView horseProfileImage, @NonNull Toolbar horseProfileToolbar,
      @NonNull LinearLayout profileChooseStable, @NonNull TextView profileStableString,
      @NonNull LinearLayout recordsDividerLine, @NonNull ImageView recordsIcon,
      @NonNull TextView recordsNewIndicator, @NonNull TextView recordsText,
      @NonNull RelativeLayout recordsView, @NonNull RecyclerView riderList,
      @NonNull RelativeLayout teamChatCard, @NonNull TextView teamFooter) {
    this.rootView = rootView;
    this.addRider = addRider;
    this.addRiderIcon = addRiderIcon;
    this.addRiderLoading = addRiderLoading;
    this.appBar = appBar;
    this.badgeNumber = badgeNumber;
    this.chat = chat;
    this.chatIcon = chatIcon;
    this.groupView = groupView;
    this.horseBirthYear = horseBirthYear;
    this.horseBreed = horseBreed;
    this.horseDiscipline = horseDiscipline;
    this.horseGender = horseGender;
    this.horseProfileCollapsingToolbar = horseProfileCollapsingToolbar;
    this.horseProfileGradientBottom = horseProfileGradientBottom;
    this.horseProfileGradientTop = horseProfileGradientTop;
    this.horseProfileImage = horseProfileImage;
    this.horseProfileToolbar = horseProfileToolbar;
    this.profileChooseStable = profileChooseStable;
    this.profileStableString = profileStableString;
    this.recordsDividerLine = recordsDividerLine;
    this.recordsIcon = recordsIcon;
    this.recordsNewIndicator = recordsNewIndicator;
    this.recordsText = recordsText;
    this.recordsView = recordsView;
    this.riderList = riderList;
    this.teamChatCard = teamChatCard;
    this.teamFooter = teamFooter;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHorseProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root view is created standalone and gets no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHorseProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the parent is still passed so it can supply
    // layout params for the root, and attaching is left to the next step.
    View root = inflater.inflate(R.layout.activity_horse_profile, parent, false);
    if (attachToParent) {
      // Adds the root by hand when asked; parent must then be non-null, because addView is called
      // on it directly.
      parent.addView(root);
    }
    // Binding runs after the optional addView, so if a required view is missing the exception is
    // thrown with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityHorseProfileBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the ID of the lookup that failed is still held after
    // the break and can be named in the error.
    int id;
    // Each failed lookup breaks out of this block to the error path below; only when all lookups
    // succeed is the return at its end reached.
    missingId: {
      id = R.id.add_rider;
      // findChildViewById searches the root's descendants for the ID and returns null when none
      // has it; the result is typed by the variable it is assigned to.
      LinearLayout addRider = ViewBindings.findChildViewById(rootView, id);
      if (addRider == null) {
        break missingId;
      }

      id = R.id.add_rider_icon;
      ImageView addRiderIcon = ViewBindings.findChildViewById(rootView, id);
      if (addRiderIcon == null) {
        break missingId;
      }

      id = R.id.add_rider_loading;
      ProgressBar addRiderLoading = ViewBindings.findChildViewById(rootView, id);
      if (addRiderLoading == null) {
        break missingId;
      }

      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.badge_number;
      TextView badgeNumber = ViewBindings.findChildViewById(rootView, id);
      if (badgeNumber == null) {
        break missingId;
      }

      id = R.id.chat;
      TextView chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chat_icon;
      ImageView chatIcon = ViewBindings.findChildViewById(rootView, id);
      if (chatIcon == null) {
        break missingId;
      }

      id = R.id.group_view;
      // Looked up as a plain View because only ListItemBinding.bind uses it, to find its own inner
      // views.
      View groupView = ViewBindings.findChildViewById(rootView, id);
      if (groupView == null) {
        break missingId;
      }
      // The nested bind runs at once, before the remaining lookups, so a failure inside the
      // included layout stops this bind before later IDs are checked.
      ListItemBinding binding_groupView = ListItemBinding.bind(groupView);

      id = R.id.horse_birth_year;
      View horseBirthYear = ViewBindings.findChildViewById(rootView, id);
      if (horseBirthYear == null) {
        break missingId;
      }
      // Each info row is turned into its own InfoItemBinding straight after it is found; the four
      // rows reuse one inner layout with different outer IDs.
      InfoItemBinding binding_horseBirthYear = InfoItemBinding.bind(horseBirthYear);

      id = R.id.horse_breed;
      View horseBreed = ViewBindings.findChildViewById(rootView, id);
      if (horseBreed == null) {
        break missingId;
      }
      InfoItemBinding binding_horseBreed = InfoItemBinding.bind(horseBreed);

      id = R.id.horse_discipline;
      View horseDiscipline = ViewBindings.findChildViewById(rootView, id);
      if (horseDiscipline == null) {
        break missingId;
      }
      InfoItemBinding binding_horseDiscipline = InfoItemBinding.bind(horseDiscipline);

      id = R.id.horse_gender;
      View horseGender = ViewBindings.findChildViewById(rootView, id);
      if (horseGender == null) {
        break missingId;
      }
      InfoItemBinding binding_horseGender = InfoItemBinding.bind(horseGender);

      // The resource name here joins collapsing and toolbar with no underscore, so it does not
      // follow the field name's word breaks.
      id = R.id.horse_profile_collapsingtoolbar;
      CollapsingToolbarLayout horseProfileCollapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (horseProfileCollapsingToolbar == null) {
        break missingId;
      }

      id = R.id.horse_profile_gradient_bottom;
      View horseProfileGradientBottom = ViewBindings.findChildViewById(rootView, id);
      if (horseProfileGradientBottom == null) {
        break missingId;
      }

      id = R.id.horse_profile_gradient_top;
      View horseProfileGradientTop = ViewBindings.findChildViewById(rootView, id);
      if (horseProfileGradientTop == null) {
        break missingId;
      }

      id = R.id.horse_profile_image;
      ImageView horseProfileImage = ViewBindings.findChildViewById(rootView, id);
      if (horseProfileImage == null) {
        break missingId;
      }

      id = R.id.horse_profile_toolbar;
      Toolbar horseProfileToolbar = ViewBindings.findChildViewById(rootView, id);
      if (horseProfileToolbar == null) {
        break missingId;
      }

      id = R.id.profile_choose_stable;
      LinearLayout profileChooseStable = ViewBindings.findChildViewById(rootView, id);
      if (profileChooseStable == null) {
        break missingId;
      }

      id = R.id.profile_stable_string;
      TextView profileStableString = ViewBindings.findChildViewById(rootView, id);
      if (profileStableString == null) {
        break missingId;
      }

      id = R.id.records_divider_line;
      LinearLayout recordsDividerLine = ViewBindings.findChildViewById(rootView, id);
      if (recordsDividerLine == null) {
        break missingId;
      }

      id = R.id.records_icon;
      ImageView recordsIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordsIcon == null) {
        break missingId;
      }

      id = R.id.records_new_indicator;
      TextView recordsNewIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordsNewIndicator == null) {
        break missingId;
      }

      id = R.id.records_text;
      TextView recordsText = ViewBindings.findChildViewById(rootView, id);
      if (recordsText == null) {
        break missingId;
      }

      id = R.id.records_view;
      RelativeLayout recordsView = ViewBindings.findChildViewById(rootView, id);
      if (recordsView == null) {
        break missingId;
      }

      id = R.id.rider_list;
      RecyclerView riderList = ViewBindings.findChildViewById(rootView, id);
      if (riderList == null) {
        break missingId;
      }

      id = R.id.team_chat_card;
      RelativeLayout teamChatCard = ViewBindings.findChildViewById(rootView, id);
      if (teamChatCard == null) {
        break missingId;
      }

      id = R.id.team_footer;
      TextView teamFooter = ViewBindings.findChildViewById(rootView, id);
      if (teamFooter == null) {
        break missingId;
      }

      // Reached only after every lookup returned non-null; the cast requires that the view passed
      // to bind is itself a CoordinatorLayout.
      return new ActivityHorseProfileBinding((CoordinatorLayout) rootView, addRider, addRiderIcon,
          addRiderLoading, appBar, badgeNumber, chat, chatIcon, binding_groupView,
          binding_horseBirthYear, binding_horseBreed, binding_horseDiscipline, binding_horseGender,
          horseProfileCollapsingToolbar, horseProfileGradientBottom, horseProfileGradientTop,
          horseProfileImage, horseProfileToolbar, profileChooseStable, profileStableString,
          recordsDividerLine, recordsIcon, recordsNewIndicator, recordsText, recordsView, riderList,
          teamChatCard, teamFooter);
    }
    // Reached only through a break; id holds the first ID not found. For example, if add_rider and
    // the next three exist but app_bar does not, the loop stops there and the message names
    // app_bar in the package:type/entry form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never gets a binding with some fields left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
