/*
 * Keeps direct, typed references to the views of the fragment_trends_new layout so callers can
 * reach them without looking them up again. inflate builds the view tree from that layout, adds it
 * to the parent if asked, then passes it to bind. bind looks up every required child by id in a
 * fixed order, wraps the horse_profile_view child in a nested HorseSwitchItemBinding, and passes
 * all references to the constructor. If any lookup returns null, bind throws a
 * NullPointerException naming the first missing id instead of returning a partial binding. All
 * fields are final and set once in the constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import horse.schvung.equilab.R;
import horse.schvung.equilab.popUp.PremiumRepackagingOnboardingBubble;

/**
 * Each instance holds one complete set of lookups from one view tree. The constructor is the only
 * place fields are set, and bind is the only shown caller. Adding a view means adding a field, a
 * constructor parameter and assignment, a lookup in bind, and an argument in the matching
 * position.
 */
public final class TrendsBinding implements ViewBinding {
  /**
   * The root the lookups searched. bind casts its argument to CoordinatorLayout to obtain it, so a
   * layout with any other root type fails with a ClassCastException.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  /**
   * Every view field's declared type must match the class of its layout element. Each lookup's
   * generic result is cast to that type when bind assigns it, so a mismatch throws
   * ClassCastException instead of returning null.
   */
  @NonNull
  public final LinearLayout allTrainingsBtn;

  @NonNull
  public final TextView allTrainingsNr;

  @NonNull
  public final TextView allTrainingsText;

  @NonNull
  public final LinearLayout calendarBtn;

  /**
   * chipTurn0 through chipTurn6 are seven separate ids. bind checks and reports each one on its
   * own, so none can be left out of the layout.
   */
  @NonNull
  public final ImageView chipTurn0;

  @NonNull
  public final ImageView chipTurn1;

  @NonNull
  public final ImageView chipTurn2;

  @NonNull
  public final ImageView chipTurn3;

  @NonNull
  public final ImageView chipTurn4;

  @NonNull
  public final ImageView chipTurn5;

  @NonNull
  public final ImageView chipTurn6;

  @NonNull
  public final RelativeLayout coachingTemplate;

  @NonNull
  public final LinearLayout coachingTemplateBtn;

  @NonNull
  public final TextView coachingTemplateFeature;

  @NonNull
  public final TextView compareDateText;

  /**
   * Declared as a ProgressBar, so the element with id dialog_horse_pic must be a ProgressBar or a
   * subclass for bind to succeed.
   */
  @NonNull
  public final ProgressBar dialogHorsePic;

  @NonNull
  public final LinearLayout energyBtn;

  @NonNull
  public final TextView energyConsumedHorse;

  @NonNull
  public final ImageView exportTrainingsPremiumBadge;

  @NonNull
  public final ViewPager2 graphViewPager;

  /**
   * Holds a nested binding, not a View. bind finds the view with id horse_profile_view and wraps
   * it with HorseSwitchItemBinding.bind, so that binding's own lookups run as part of this one.
   */
  @NonNull
  public final HorseSwitchItemBinding horseProfileView;

  @NonNull
  public final LinearLayout horseSelector;

  @NonNull
  public final ImageView imageProfile;

  @NonNull
  public final RelativeLayout leftCompareButton;

  @NonNull
  public final ImageView leftCompareImage;

  @NonNull
  public final RelativeLayout listLayout;

  @NonNull
  public final LinearLayout loadingExportFile;

  @NonNull
  public final RelativeLayout mainListLayout;

  @NonNull
  public final RelativeLayout mainListLayout2;

  @NonNull
  public final RelativeLayout monthlyRecap;

  @NonNull
  public final ImageView monthlyRecapIcon;

  @NonNull
  public final TextView monthlyRecapSubtitle;

  @NonNull
  public final TextView nonPremiumDescription;

  @NonNull
  public final RelativeLayout nonPremiumView;

  /**
   * Typed as the app's own bubble view class, so the layout must use that class for this id or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final PremiumRepackagingOnboardingBubble premiumRepackagingOnboardingBubble;

  @NonNull
  public final FrameLayout reactNativePremiumBanner;

  @NonNull
  public final FrameLayout reactNativeSelectPeriod;

  @NonNull
  public final TextView rideComparatorFeatureName;

  @NonNull
  public final RelativeLayout rightCompareButton;

  @NonNull
  public final ImageView rightCompareImage;

  @NonNull
  public final Toolbar tabsTrendsToolbar;

  @NonNull
  public final LinearLayout topChoosePart;

  @NonNull
  public final LinearLayout trainingComp;

  @NonNull
  public final LinearLayout trainingExport;

  @NonNull
  public final RelativeLayout trendsCompareView;

  @NonNull
  public final LinearLayout trendsLayout;

  @NonNull
  public final RelativeLayout turnShow;

  public TrendsBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout allTrainingsBtn,
      @NonNull TextView allTrainingsNr, @NonNull TextView allTrainingsText,
      @NonNull LinearLayout calendarBtn, @NonNull ImageView chipTurn0, @NonNull ImageView chipTurn1,
      @NonNull ImageView chipTurn2, @NonNull ImageView chipTurn3, @NonNull ImageView chipTurn4,
      @NonNull ImageView chipTurn5, @NonNull ImageView chipTurn6,
      @NonNull RelativeLayout coachingTemplate, @NonNull LinearLayout coachingTemplateBtn,
      @NonNull TextView coachingTemplateFeature, @NonNull TextView compareDateText,
      @NonNull ProgressBar dialogHorsePic, @NonNull LinearLayout energyBtn,
      @NonNull TextView energyConsumedHorse, @NonNull ImageView exportTrainingsPremiumBadge,
      @NonNull ViewPager2 graphViewPager, @NonNull HorseSwitchItemBinding horseProfileView,
      @NonNull LinearLayout horseSelector, @NonNull ImageView imageProfile,
      @NonNull RelativeLayout leftCompareButton, @NonNull ImageView leftCompareImage,
      @NonNull RelativeLayout listLayout, @NonNull LinearLayout loadingExportFile,
      @NonNull RelativeLayout mainListLayout, @NonNull RelativeLayout mainListLayout2,
      @NonNull RelativeLayout monthlyRecap, @NonNull ImageView monthlyRecapIcon,
      @NonNull TextView monthlyRecapSubtitle, @NonNull TextView nonPremiumDescription,
      @NonNull RelativeLayout nonPremiumView,
      @NonNull PremiumRepackagingOnboardingBubble premiumRepackagingOnboardingBubble,
      @NonNull FrameLayout reactNativePremiumBanner,
      @NonNull FrameLayout reactNativeSelectPeriod, @NonNull TextView rideComparatorFeatureName,
      @NonNull RelativeLayout rightCompareButton, @NonNull ImageView rightCompareImage,
      @NonNull Toolbar tabsTrendsToolbar, @NonNull LinearLayout topChoosePart,
      @NonNull LinearLayout trainingComp, @NonNull LinearLayout trainingExport,
      @NonNull RelativeLayout trendsCompareView, @NonNull LinearLayout trendsLayout,
      @NonNull RelativeLayout turnShow) {
    this.rootView = rootView;
    this.allTrainingsBtn = allTrainingsBtn;
    this.allTrainingsNr = allTrainingsNr;
    this.allTrainingsText = allTrainingsText;
    this.calendarBtn = calendarBtn;
    this.chipTurn0 = chipTurn0;
    this.chipTurn1 = chipTurn1;
    this.chipTurn2 = chipTurn2;
    this.chipTurn3 = chipTurn3;
    this.chipTurn4 = chipTurn4;
    this.chipTurn5 = chipTurn5;
    this.chipTurn6 = chipTurn6;
    this.coachingTemplate = coachingTemplate;
    this.coachingTemplateBtn = coachingTemplateBtn;
    this.coachingTemplateFeature = coachingTemplateFeature;
    this.compareDateText = compareDateText;
    this.dialogHorsePic = dialogHorsePic;
    this.energyBtn = energyBtn;
    this.energyConsumedHorse = energyConsumedHorse;
    this.exportTrainingsPremiumBadge = exportTrainingsPremiumBadge;
    this.graphViewPager = graphViewPager;
    this.horseProfileView = horseProfileView;
    this.horseSelector = horseSelector;
    this.imageProfile = imageProfile;
    this.leftCompareButton = leftCompareButton;
    this.leftCompareImage = leftCompareImage;
    this.listLayout = listLayout;
    this.loadingExportFile = loadingExportFile;
    this.mainListLayout = mainListLayout;
    this.mainListLayout2 = mainListLayout2;
    this.monthlyRecap = monthlyRecap;
    this.monthlyRecapIcon = monthlyRecapIcon;
    this.monthlyRecapSubtitle = monthlyRecapSubtitle;
    this.nonPremiumDescription = nonPremiumDescription;
    this.nonPremiumView = nonPremiumView;
    this.premiumRepackagingOnboardingBubble = premiumRepackagingOnboardingBubble;
    this.reactNativePremiumBanner = reactNativePremiumBanner;
    this.reactNativeSelectPeriod = reactNativeSelectPeriod;
    this.rideComparatorFeatureName = rideComparatorFeatureName;
    this.rightCompareButton = rightCompareButton;
    this.rightCompareImage = rightCompareImage;
    this.tabsTrendsToolbar = tabsTrendsToolbar;
    this.topChoosePart = topChoosePart;
    this.trainingComp = trainingComp;
    this.trainingExport = trainingExport;
    this.trendsCompareView = trendsCompareView;
    this.trendsLayout = trendsLayout;
    this.turnShow = turnShow;
  }

  /**
   * Covariant return type: callers get the CoordinatorLayout without a cast, and the ViewBinding
   * contract is still met.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Finds each required view inside rootView and returns a binding only when all are present.
   * Otherwise it throws NullPointerException naming the first id that could not be found. For
   * example, if all_trainings_btn is found but all_trainings_nr is not, the second check breaks
   * out with id still set to R.id.all_trainings_nr. The message then ends with that id's resource
   * name, and the later ids are never checked.
   */
  @NonNull
  public static TrendsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives the break and can be turned
    // into a name below.
    int id;
    // Leaves the block with the id of the first required view that is missing.
    missingId: {
      // Before each lookup, id is set to the id being looked up, so whenever a break happens it
      // holds exactly the failing id. The checks follow the field order, so the reported id is the
      // earliest missing one in that order.
      id = R.id.all_trainings_btn;
      // findChildViewById searches rootView's children and their descendants and returns null when
      // no match exists. The null check turns that into a break.
      LinearLayout allTrainingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (allTrainingsBtn == null) {
        break missingId;
      }

      id = R.id.all_trainings_nr;
      TextView allTrainingsNr = ViewBindings.findChildViewById(rootView, id);
      if (allTrainingsNr == null) {
        break missingId;
      }

      id = R.id.all_trainings_text;
      TextView allTrainingsText = ViewBindings.findChildViewById(rootView, id);
      if (allTrainingsText == null) {
        break missingId;
      }

      id = R.id.calendar_btn;
      LinearLayout calendarBtn = ViewBindings.findChildViewById(rootView, id);
      if (calendarBtn == null) {
        break missingId;
      }

      id = R.id.chipTurn0;
      ImageView chipTurn0 = ViewBindings.findChildViewById(rootView, id);
      if (chipTurn0 == null) {
        break missingId;
      }

      id = R.id.chipTurn1;
      ImageView chipTurn1 = ViewBindings.findChildViewById(rootView, id);
      if (chipTurn1 == null) {
        break missingId;
      }

      id = R.id.chipTurn2;
      ImageView chipTurn2 = ViewBindings.findChildViewById(rootView, id);
      if (chipTurn2 == null) {
        break missingId;
      }

      id = R.id.chipTurn3;
      ImageView chipTurn3 = ViewBindings.findChildViewById(rootView, id);
      if (chipTurn3 == null) {
        break missingId;
      }

      id = R.id.chipTurn4;
      ImageView chipTurn4 = ViewBindings.findChildViewById(rootView, id);
      if (chipTurn4 == null) {
        break missingId;
      }

      id = R.id.chipTurn5;
      ImageView chipTurn5 = ViewBindings.findChildViewById(rootView, id);
      if (chipTurn5 == null) {
        break missingId;
      }

      id = R.id.chipTurn6;
      ImageView chipTurn6 = ViewBindings.findChildViewById(rootView, id);
      if (chipTurn6 == null) {
        break missingId;
      }

      id = R.id.coachingTemplate;
      RelativeLayout coachingTemplate = ViewBindings.findChildViewById(rootView, id);
      if (coachingTemplate == null) {
        break missingId;
      }

      id = R.id.coachingTemplate_btn;
      LinearLayout coachingTemplateBtn = ViewBindings.findChildViewById(rootView, id);
      if (coachingTemplateBtn == null) {
        break missingId;
      }

      id = R.id.coachingTemplate_feature;
      TextView coachingTemplateFeature = ViewBindings.findChildViewById(rootView, id);
      if (coachingTemplateFeature == null) {
        break missingId;
      }

      id = R.id.compare_date_text;
      TextView compareDateText = ViewBindings.findChildViewById(rootView, id);
      if (compareDateText == null) {
        break missingId;
      }

      id = R.id.dialog_horse_pic;
      ProgressBar dialogHorsePic = ViewBindings.findChildViewById(rootView, id);
      if (dialogHorsePic == null) {
        break missingId;
      }

      id = R.id.energy_btn;
      LinearLayout energyBtn = ViewBindings.findChildViewById(rootView, id);
      if (energyBtn == null) {
        break missingId;
      }

      id = R.id.energy_consumed_horse;
      TextView energyConsumedHorse = ViewBindings.findChildViewById(rootView, id);
      if (energyConsumedHorse == null) {
        break missingId;
      }

      id = R.id.export_trainings_premium_badge;
      ImageView exportTrainingsPremiumBadge = ViewBindings.findChildViewById(rootView, id);
      if (exportTrainingsPremiumBadge == null) {
        break missingId;
      }

      id = R.id.graphViewPager;
      ViewPager2 graphViewPager = ViewBindings.findChildViewById(rootView, id);
      if (graphViewPager == null) {
        break missingId;
      }

      // This lookup asks only for a plain View, because the element is handed to
      // HorseSwitchItemBinding.bind, not stored directly.
      id = R.id.horse_profile_view;
      View horseProfileView = ViewBindings.findChildViewById(rootView, id);
      if (horseProfileView == null) {
        break missingId;
      }
      // Nothing catches a failure thrown by this inner bind, so it propagates out of this method
      // before the lookups after it run.
      HorseSwitchItemBinding binding_horseProfileView = HorseSwitchItemBinding.bind(horseProfileView);

      id = R.id.horseSelector;
      LinearLayout horseSelector = ViewBindings.findChildViewById(rootView, id);
      if (horseSelector == null) {
        break missingId;
      }

      id = R.id.imageProfile;
      ImageView imageProfile = ViewBindings.findChildViewById(rootView, id);
      if (imageProfile == null) {
        break missingId;
      }

      id = R.id.left_compare_button;
      RelativeLayout leftCompareButton = ViewBindings.findChildViewById(rootView, id);
      if (leftCompareButton == null) {
        break missingId;
      }

      id = R.id.left_compare_image;
      ImageView leftCompareImage = ViewBindings.findChildViewById(rootView, id);
      if (leftCompareImage == null) {
        break missingId;
      }

      id = R.id.listLayout;
      RelativeLayout listLayout = ViewBindings.findChildViewById(rootView, id);
      if (listLayout == null) {
        break missingId;
      }

      id = R.id.loading_export_file;
      LinearLayout loadingExportFile = ViewBindings.findChildViewById(rootView, id);
      if (loadingExportFile == null) {
        break missingId;
      }

      id = R.id.mainListLayout;
      RelativeLayout mainListLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainListLayout == null) {
        break missingId;
      }

      id = R.id.mainListLayout2;
      RelativeLayout mainListLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (mainListLayout2 == null) {
        break missingId;
      }

      id = R.id.monthly_recap;
      RelativeLayout monthlyRecap = ViewBindings.findChildViewById(rootView, id);
      if (monthlyRecap == null) {
        break missingId;
      }

      id = R.id.monthly_recap_icon;
      ImageView monthlyRecapIcon = ViewBindings.findChildViewById(rootView, id);
      if (monthlyRecapIcon == null) {
        break missingId;
      }

      id = R.id.monthly_recap_subtitle;
      TextView monthlyRecapSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (monthlyRecapSubtitle == null) {
        break missingId;
      }

      id = R.id.non_premium_description;
      TextView nonPremiumDescription = ViewBindings.findChildViewById(rootView, id);
      if (nonPremiumDescription == null) {
        break missingId;
      }

      id = R.id.non_premium_view;
      RelativeLayout nonPremiumView = ViewBindings.findChildViewById(rootView, id);
      if (nonPremiumView == null) {
        break missingId;
      }

      // The cast to the custom bubble class happens on assignment, so a wrong element type here
      // fails with ClassCastException, not the missing-view message.
      id = R.id.premium_repackaging_onboarding_bubble;
      PremiumRepackagingOnboardingBubble premiumRepackagingOnboardingBubble = ViewBindings.findChildViewById(rootView, id);
      if (premiumRepackagingOnboardingBubble == null) {
        break missingId;
      }

      id = R.id.react_native_premium_banner;
      FrameLayout reactNativePremiumBanner = ViewBindings.findChildViewById(rootView, id);
      if (reactNativePremiumBanner == null) {
        break missingId;
      }

      id = R.id.react_native_select_period;
      FrameLayout reactNativeSelectPeriod = ViewBindings.findChildViewById(rootView, id);
      if (reactNativeSelectPeriod == null) {
        break missingId;
      }

      id = R.id.ride_comparator_feature_name;
      TextView rideComparatorFeatureName = ViewBindings.findChildViewById(rootView, id);
      if (rideComparatorFeatureName == null) {
        break missingId;
      }

      id = R.id.right_compare_button;
      RelativeLayout rightCompareButton = ViewBindings.findChildViewById(rootView, id);
      if (rightCompareButton == null) {
        break missingId;
      }

      id = R.id.right_compare_image;
      ImageView rightCompareImage = ViewBindings.findChildViewById(rootView, id);
      if (rightCompareImage == null) {
        break missingId;
      }

      id = R.id.tabs_trends_toolbar;
      Toolbar tabsTrendsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (tabsTrendsToolbar == null) {
        break missingId;
      }

      id = R.id.topChoosePart;
      LinearLayout topChoosePart = ViewBindings.findChildViewById(rootView, id);
      if (topChoosePart == null) {
        break missingId;
      }

      id = R.id.training_comp;
      LinearLayout trainingComp = ViewBindings.findChildViewById(rootView, id);
      if (trainingComp == null) {
        break missingId;
      }

      id = R.id.training_export;
      LinearLayout trainingExport = ViewBindings.findChildViewById(rootView, id);
      if (trainingExport == null) {
        break missingId;
      }

      id = R.id.trends_compare_view;
      RelativeLayout trendsCompareView = ViewBindings.findChildViewById(rootView, id);
      if (trendsCompareView == null) {
        break missingId;
      }

      id = R.id.trends_layout;
      LinearLayout trendsLayout = ViewBindings.findChildViewById(rootView, id);
      if (trendsLayout == null) {
        break missingId;
      }

      id = R.id.turnShow;
      RelativeLayout turnShow = ViewBindings.findChildViewById(rootView, id);
      if (turnShow == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The rootView cast happens here, after all
      // lookups. Arguments must keep the constructor's parameter order. Swapping two of the same
      // type, such as two TextViews, would still compile but would store each view in the other's
      // field.
      return new TrendsBinding((CoordinatorLayout) rootView, allTrainingsBtn, allTrainingsNr,
          allTrainingsText, calendarBtn, chipTurn0, chipTurn1, chipTurn2, chipTurn3, chipTurn4,
          chipTurn5, chipTurn6, coachingTemplate, coachingTemplateBtn, coachingTemplateFeature,
          compareDateText, dialogHorsePic, energyBtn, energyConsumedHorse, exportTrainingsPremiumBadge,
          graphViewPager, binding_horseProfileView, horseSelector, imageProfile, leftCompareButton,
          leftCompareImage, listLayout, loadingExportFile, mainListLayout, mainListLayout2,
          monthlyRecap, monthlyRecapIcon, monthlyRecapSubtitle, nonPremiumDescription,
          nonPremiumView, premiumRepackagingOnboardingBubble, reactNativePremiumBanner,
          reactNativeSelectPeriod, rideComparatorFeatureName, rightCompareButton, rightCompareImage,
          tabsTrendsToolbar, topChoosePart, trainingComp, trainingExport, trendsCompareView,
          trendsLayout, turnShow);
    }
    // Reached only through a break, so id is set to the missing view's id. getResourceName turns
    // that id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix and the resource name with concat. Callers see a
    // NullPointerException here, never a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Creates the view tree and returns its binding. If attachToParent is true, parent must be
   * non-null, because parent.addView is called on it directly.
   */
  @NonNull
  public static TrendsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attach set to false. A non-null parent still supplies layout params for
    // the root, but adding the root is left to the code below, so the root view itself is what
    // gets bound.
    View root = inflater.inflate(R.layout.fragment_trends_new, parent, false);
    if (attachToParent) {
      // Adds the root as the parent's last child, keeping the layout params taken from parent
      // during inflation.
      parent.addView(root);
    }
    // bind runs after the root is added, so if required views are missing, the exception is thrown
    // while the root is already attached to the parent.
    return TrendsBinding.bind(root);
  }
}
