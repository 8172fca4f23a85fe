/*
 * Wraps the developer settings layout in a ViewBinding that holds typed, non-null references to
 * its buttons, switches, spinners, one edit field and several container layouts. Callers get an
 * instance either from inflate, which inflates R.layout.activity_dev_settings and may add it to a
 * parent, or from bind on a view that is already inflated; both paths end in bind. bind looks up
 * each view by id in a fixed order. At the first view that is absent it throws a
 * NullPointerException naming that id, so a binding that is returned has every field set. The
 * instance holds no other state and its final fields never change after construction.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class DevSettingsBinding implements ViewBinding {
  /**
   * The layout root that bind received. bind casts it to ScrollView, so the layout's top element
   * must be a ScrollView.
   */
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final Button afterTraining;

  /**
   * This and the other LinearLayout fields are containers that bind only requires to exist; their
   * children are not bound by this class.
   */
  @NonNull
  public final LinearLayout celebrationView;

  @NonNull
  public final Spinner chooseInterruptScreen;

  @NonNull
  public final Button clearPremiumRepackagingOnboardingBubbleSeenFlag;

  @NonNull
  public final Button clearPremiumRepackagingPopUpSeenFlag;

  @NonNull
  public final Button clearResubscriptionOfferSeenFlag;

  @NonNull
  public final Button clearTrailsPromotionPopUpSeenFlag;

  @NonNull
  public final Button copyInstallationAuthToken;

  @NonNull
  public final Button copyInstallationId;

  @NonNull
  public final Button emailOptInDev;

  @NonNull
  public final Switch enableChallengeResetButton;

  @NonNull
  public final Switch enableDebugNoMovement;

  @NonNull
  public final Switch enableTrailsDevFeatures;

  @NonNull
  public final LinearLayout experimentsView;

  @NonNull
  public final LinearLayout featureFlagsSection;

  @NonNull
  public final LinearLayout flagsView;

  @NonNull
  public final Button forceReactCrash;

  @NonNull
  public final Button goalSettings;

  @NonNull
  public final Switch mockResubscriptionOffer;

  @NonNull
  public final Button monthlyChallengeSummary;

  @NonNull
  public final Button monthlyRecapDemo;

  @NonNull
  public final LinearLayout premiumView;

  @NonNull
  public final Button prettyAccount;

  @NonNull
  public final Button recurringBuyScreen;

  @NonNull
  public final Button refferalPopup;

  @NonNull
  public final Button resubscriptionOfferDev;

  @NonNull
  public final Button sharedFeed;

  @NonNull
  public final Button showChallengeCelebration;

  @NonNull
  public final Button showIntro;

  @NonNull
  public final Switch showTestChallenges;

  @NonNull
  public final Switch showTestOfferUIs;

  @NonNull
  public final Switch showTestPremiumRewards;

  @NonNull
  public final Spinner spinnerChooseTraining;

  @NonNull
  public final Switch testAssetEnabled;

  @NonNull
  public final Button testClearPurchase;

  @NonNull
  public final Button testConnect;

  /**
   * This is the only text input in the binding. Like the other views it only has to exist, and
   * nothing here reads or checks its text.
   */
  @NonNull
  public final EditText testLapsSet;

  @NonNull
  public final Button testPayCanceled;

  @NonNull
  public final Button testPaySuccess;

  @NonNull
  public final Button testPayUnavailable;

  @NonNull
  public final Switch testSyncingDownloadedTrails;

  /**
   * Filled from the view with id trailsPromotionFreePopUpDev, not from an id matching this field
   * name. Search the layout by that id when changing this view.
   */
  @NonNull
  public final Button showTrailsPromotionFree;

  /**
   * Filled from the view with id trailsPromotionPremiumPopUpDev; the field name differs from the
   * id in the same way as the field above.
   */
  @NonNull
  public final Button showTrailsPromotionPremium;

  @NonNull
  public final Switch useProductionSubscriptions;

  /**
   * Stores each reference as given, with no checks. bind calls this only after every lookup has
   * succeeded. A direct caller must therefore supply non-null views in this exact parameter order,
   * because many parameters share the Button or Switch type and a swap would still compile.
   */
  public DevSettingsBinding(@NonNull ScrollView rootView, @NonNull Button afterTraining,
      @NonNull LinearLayout celebrationView, @NonNull Spinner chooseInterruptScreen,
      @NonNull Button clearPremiumRepackagingOnboardingBubbleSeenFlag,
      @NonNull Button clearPremiumRepackagingPopUpSeenFlag,
      @NonNull Button clearResubscriptionOfferSeenFlag,
      @NonNull Button clearTrailsPromotionPopUpSeenFlag,
      @NonNull Button copyInstallationAuthToken, @NonNull Button copyInstallationId,
      @NonNull Button emailOptInDev, @NonNull Switch enableChallengeResetButton,
      @NonNull Switch enableDebugNoMovement, @NonNull Switch enableTrailsDevFeatures,
      @NonNull LinearLayout experimentsView, @NonNull LinearLayout featureFlagsSection,
      @NonNull LinearLayout flagsView, @NonNull Button forceReactCrash,
      @NonNull Button goalSettings, @NonNull Switch mockResubscriptionOffer,
      @NonNull Button monthlyChallengeSummary, @NonNull Button monthlyRecapDemo,
      @NonNull LinearLayout premiumView, @NonNull Button prettyAccount,
      @NonNull Button recurringBuyScreen, @NonNull Button refferalPopup,
      @NonNull Button resubscriptionOfferDev, @NonNull Button sharedFeed,
      @NonNull Button showChallengeCelebration, @NonNull Button showIntro,
      @NonNull Switch showTestChallenges, @NonNull Switch showTestOfferUIs,
      @NonNull Switch showTestPremiumRewards, @NonNull Spinner spinnerChooseTraining,
      @NonNull Switch testAssetEnabled, @NonNull Button testClearPurchase,
      @NonNull Button testConnect, @NonNull EditText testLapsSet, @NonNull Button testPayCanceled,
      @NonNull Button testPaySuccess, @NonNull Button testPayUnavailable,
      @NonNull Switch testSyncingDownloadedTrails, @NonNull Button trailsPromotionFreePopUpDev,
      @NonNull Button trailsPromotionPremiumPopUpDev, @NonNull Switch useProductionSubscriptions) {
    this.rootView = rootView;
    this.afterTraining = afterTraining;
    this.celebrationView = celebrationView;
    this.chooseInterruptScreen = chooseInterruptScreen;
    this.clearPremiumRepackagingOnboardingBubbleSeenFlag = clearPremiumRepackagingOnboardingBubbleSeenFlag;
    this.clearPremiumRepackagingPopUpSeenFlag = clearPremiumRepackagingPopUpSeenFlag;
    this.clearResubscriptionOfferSeenFlag = clearResubscriptionOfferSeenFlag;
    this.clearTrailsPromotionPopUpSeenFlag = clearTrailsPromotionPopUpSeenFlag;
    this.copyInstallationAuthToken = copyInstallationAuthToken;
    this.copyInstallationId = copyInstallationId;
    this.emailOptInDev = emailOptInDev;
    this.enableChallengeResetButton = enableChallengeResetButton;
    this.enableDebugNoMovement = enableDebugNoMovement;
    this.enableTrailsDevFeatures = enableTrailsDevFeatures;
    this.experimentsView = experimentsView;
    this.featureFlagsSection = featureFlagsSection;
    this.flagsView = flagsView;
    this.forceReactCrash = forceReactCrash;
    this.goalSettings = goalSettings;
    this.mockResubscriptionOffer = mockResubscriptionOffer;
    this.monthlyChallengeSummary = monthlyChallengeSummary;
    this.monthlyRecapDemo = monthlyRecapDemo;
    this.premiumView = premiumView;
    this.prettyAccount = prettyAccount;
    this.recurringBuyScreen = recurringBuyScreen;
    this.refferalPopup = refferalPopup;
    this.resubscriptionOfferDev = resubscriptionOfferDev;
    this.sharedFeed = sharedFeed;
    this.showChallengeCelebration = showChallengeCelebration;
    this.showIntro = showIntro;
    this.showTestChallenges = showTestChallenges;
    this.showTestOfferUIs = showTestOfferUIs;
    this.showTestPremiumRewards = showTestPremiumRewards;
    this.spinnerChooseTraining = spinnerChooseTraining;
    this.testAssetEnabled = testAssetEnabled;
    this.testClearPurchase = testClearPurchase;
    this.testConnect = testConnect;
    this.testLapsSet = testLapsSet;
    this.testPayCanceled = testPayCanceled;
    this.testPaySuccess = testPaySuccess;
    this.testPayUnavailable = testPayUnavailable;
    this.testSyncingDownloadedTrails = testSyncingDownloadedTrails;
    // Here the parameters named after the view ids are stored in fields with different names.
    this.showTrailsPromotionFree = trailsPromotionFreePopUpDev;
    this.showTrailsPromotionPremium = trailsPromotionPremiumPopUpDev;
    this.useProductionSubscriptions = useProductionSubscriptions;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same object bind received, narrowed to ScrollView through a covariant return
    // type.
    return rootView;
  }

  @NonNull
  public static DevSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching. With a null parent, LayoutInflater does not turn
    // the root's layout attributes into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root and not the
    // parent, because bind must cast and search that root. The parent is still passed so that the
    // root gets LayoutParams suited to it.
    View root = inflater.inflate(R.layout.activity_dev_settings, parent, false);
    // Attaching is done by hand afterwards. When attachToParent is true, parent must be non-null,
    // or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach. If a view is missing, the exception is thrown after root has
    // already been added to parent.
    return bind(root);
  }

  @NonNull
  public static DevSettingsBinding bind(@NonNull View rootView) {
    // id holds the first view id that could not be found, for the error message.
    int id;
    // Labeled block: each failed lookup breaks out to the error code after the block. The only
    // other way out is the return, so the code after the block runs only when a view is missing.
    missingId: {
      // id is set before each lookup so that on a break it names exactly the view that was not
      // found. Lookups run in this order, so only the first missing view is reported. For example,
      // if celebrationView and flagsView are both absent, the message names celebrationView.
      id = R.id.afterTraining;
      // findChildViewById returns null when no view under rootView has this id. Its generic result
      // is cast on assignment, so a view of another widget type with this id throws
      // ClassCastException here instead of breaking to the error path.
      Button afterTraining = ViewBindings.findChildViewById(rootView, id);
      if (afterTraining == null) {
        break missingId;
      }

      id = R.id.celebrationView;
      LinearLayout celebrationView = ViewBindings.findChildViewById(rootView, id);
      if (celebrationView == null) {
        break missingId;
      }

      id = R.id.chooseInterruptScreen;
      Spinner chooseInterruptScreen = ViewBindings.findChildViewById(rootView, id);
      if (chooseInterruptScreen == null) {
        break missingId;
      }

      id = R.id.clearPremiumRepackagingOnboardingBubbleSeenFlag;
      Button clearPremiumRepackagingOnboardingBubbleSeenFlag = ViewBindings.findChildViewById(rootView, id);
      if (clearPremiumRepackagingOnboardingBubbleSeenFlag == null) {
        break missingId;
      }

      id = R.id.clearPremiumRepackagingPopUpSeenFlag;
      Button clearPremiumRepackagingPopUpSeenFlag = ViewBindings.findChildViewById(rootView, id);
      if (clearPremiumRepackagingPopUpSeenFlag == null) {
        break missingId;
      }

      id = R.id.clearResubscriptionOfferSeenFlag;
      Button clearResubscriptionOfferSeenFlag = ViewBindings.findChildViewById(rootView, id);
      if (clearResubscriptionOfferSeenFlag == null) {
        break missingId;
      }

      id = R.id.clearTrailsPromotionPopUpSeenFlag;
      Button clearTrailsPromotionPopUpSeenFlag = ViewBindings.findChildViewById(rootView, id);
      if (clearTrailsPromotionPopUpSeenFlag == null) {
        break missingId;
      }

      id = R.id.copyInstallationAuthToken;
      Button copyInstallationAuthToken = ViewBindings.findChildViewById(rootView, id);
      if (copyInstallationAuthToken == null) {
        break missingId;
      }

      id = R.id.copyInstallationId;
      Button copyInstallationId = ViewBindings.findChildViewById(rootView, id);
      if (copyInstallationId == null) {
        break missingId;
      }

      id = R.id.emailOptInDev;
      Button emailOptInDev = ViewBindings.findChildViewById(rootView, id);
      if (emailOptInDev == null) {
        break missingId;
      }

      id = R.id.enableChallengeResetButton;
      Switch enableChallengeResetButton = ViewBindings.findChildViewById(rootView, id);
      if (enableChallengeResetButton == null) {
        break missingId;
      }

      id = R.id.enableDebugNoMovement;
      Switch enableDebugNoMovement = ViewBindings.findChildViewById(rootView, id);
      if (enableDebugNoMovement == null) {
        break missingId;
      }

      id = R.id.enableTrailsDevFeatures;
      Switch enableTrailsDevFeatures = ViewBindings.findChildViewById(rootView, id);
      if (enableTrailsDevFeatures == null) {
        break missingId;
      }

      id = R.id.experimentsView;
      LinearLayout experimentsView = ViewBindings.findChildViewById(rootView, id);
      if (experimentsView == null) {
        break missingId;
      }

      id = R.id.featureFlagsSection;
      LinearLayout featureFlagsSection = ViewBindings.findChildViewById(rootView, id);
      if (featureFlagsSection == null) {
        break missingId;
      }

      id = R.id.flagsView;
      LinearLayout flagsView = ViewBindings.findChildViewById(rootView, id);
      if (flagsView == null) {
        break missingId;
      }

      id = R.id.forceReactCrash;
      Button forceReactCrash = ViewBindings.findChildViewById(rootView, id);
      if (forceReactCrash == null) {
        break missingId;
      }

      id = R.id.goalSettings;
      Button goalSettings = ViewBindings.findChildViewById(rootView, id);
      if (goalSettings == null) {
        break missingId;
      }

      id = R.id.mockResubscriptionOffer;
      Switch mockResubscriptionOffer = ViewBindings.findChildViewById(rootView, id);
      if (mockResubscriptionOffer == null) {
        break missingId;
      }

      id = R.id.monthlyChallengeSummary;
      Button monthlyChallengeSummary = ViewBindings.findChildViewById(rootView, id);
      if (monthlyChallengeSummary == null) {
        break missingId;
      }

      id = R.id.monthlyRecapDemo;
      Button monthlyRecapDemo = ViewBindings.findChildViewById(rootView, id);
      if (monthlyRecapDemo == null) {
        break missingId;
      }

      id = R.id.premiumView;
      LinearLayout premiumView = ViewBindings.findChildViewById(rootView, id);
      if (premiumView == null) {
        break missingId;
      }

      id = R.id.prettyAccount;
      Button prettyAccount = ViewBindings.findChildViewById(rootView, id);
      if (prettyAccount == null) {
        break missingId;
      }

      id = R.id.recurringBuyScreen;
      Button recurringBuyScreen = ViewBindings.findChildViewById(rootView, id);
      if (recurringBuyScreen == null) {
        break missingId;
      }

      id = R.id.refferalPopup;
      Button refferalPopup = ViewBindings.findChildViewById(rootView, id);
      if (refferalPopup == null) {
        break missingId;
      }

      id = R.id.resubscriptionOfferDev;
      Button resubscriptionOfferDev = ViewBindings.findChildViewById(rootView, id);
      if (resubscriptionOfferDev == null) {
        break missingId;
      }

      id = R.id.sharedFeed;
      Button sharedFeed = ViewBindings.findChildViewById(rootView, id);
      if (sharedFeed == null) {
        break missingId;
      }

      id = R.id.showChallengeCelebration;
      Button showChallengeCelebration = ViewBindings.findChildViewById(rootView, id);
      if (showChallengeCelebration == null) {
        break missingId;
      }

      id = R.id.showIntro;
      Button showIntro = ViewBindings.findChildViewById(rootView, id);
      if (showIntro == null) {
        break missingId;
      }

      id = R.id.showTestChallenges;
      Switch showTestChallenges = ViewBindings.findChildViewById(rootView, id);
      if (showTestChallenges == null) {
        break missingId;
      }

      id = R.id.showTestOfferUIs;
      Switch showTestOfferUIs = ViewBindings.findChildViewById(rootView, id);
      if (showTestOfferUIs == null) {
        break missingId;
      }

      id = R.id.showTestPremiumRewards;
      Switch showTestPremiumRewards = ViewBindings.findChildViewById(rootView, id);
      if (showTestPremiumRewards == null) {
        break missingId;
      }

      id = R.id.spinnerChooseTraining;
      Spinner spinnerChooseTraining = ViewBindings.findChildViewById(rootView, id);
      if (spinnerChooseTraining == null) {
        break missingId;
      }

      id = R.id.testAssetEnabled;
      Switch testAssetEnabled = ViewBindings.findChildViewById(rootView, id);
      if (testAssetEnabled == null) {
        break missingId;
      }

      id = R.id.testClearPurchase;
      Button testClearPurchase = ViewBindings.findChildViewById(rootView, id);
      if (testClearPurchase == null) {
        break missingId;
      }

      id = R.id.testConnect;
      Button testConnect = ViewBindings.findChildViewById(rootView, id);
      if (testConnect == null) {
        break missingId;
      }

      id = R.id.testLapsSet;
      EditText testLapsSet = ViewBindings.findChildViewById(rootView, id);
      if (testLapsSet == null) {
        break missingId;
      }

      id = R.id.testPayCanceled;
      Button testPayCanceled = ViewBindings.findChildViewById(rootView, id);
      if (testPayCanceled == null) {
        break missingId;
      }

      id = R.id.testPaySuccess;
      Button testPaySuccess = ViewBindings.findChildViewById(rootView, id);
      if (testPaySuccess == null) {
        break missingId;
      }

      id = R.id.testPayUnavailable;
      Button testPayUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (testPayUnavailable == null) {
        break missingId;
      }

      id = R.id.testSyncingDownloadedTrails;
      Switch testSyncingDownloadedTrails = ViewBindings.findChildViewById(rootView, id);
      if (testSyncingDownloadedTrails == null) {
        break missingId;
      }

      // The lookups use the ids trailsPromotionFreePopUpDev and trailsPromotionPremiumPopUpDev.
      // The constructor stores them in showTrailsPromotionFree and showTrailsPromotionPremium.
      id = R.id.trailsPromotionFreePopUpDev;
      Button trailsPromotionFreePopUpDev = ViewBindings.findChildViewById(rootView, id);
      if (trailsPromotionFreePopUpDev == null) {
        break missingId;
      }

      id = R.id.trailsPromotionPremiumPopUpDev;
      Button trailsPromotionPremiumPopUpDev = ViewBindings.findChildViewById(rootView, id);
      if (trailsPromotionPremiumPopUpDev == null) {
        break missingId;
      }

      // Last lookup; past this check every local is non-null.
      id = R.id.useProductionSubscriptions;
      Switch useProductionSubscriptions = ViewBindings.findChildViewById(rootView, id);
      if (useProductionSubscriptions == null) {
        break missingId;
      }

      // Reached only when every lookup has returned non-null. The cast runs last, so a root that
      // is not a ScrollView throws ClassCastException only after all children have been found.
      return new DevSettingsBinding((ScrollView) rootView, afterTraining, celebrationView,
          chooseInterruptScreen, clearPremiumRepackagingOnboardingBubbleSeenFlag,
          clearPremiumRepackagingPopUpSeenFlag, clearResubscriptionOfferSeenFlag,
          clearTrailsPromotionPopUpSeenFlag, copyInstallationAuthToken, copyInstallationId,
          emailOptInDev, enableChallengeResetButton, enableDebugNoMovement, enableTrailsDevFeatures,
          experimentsView, featureFlagsSection, flagsView, forceReactCrash, goalSettings,
          mockResubscriptionOffer, monthlyChallengeSummary, monthlyRecapDemo, premiumView,
          prettyAccount, recurringBuyScreen, refferalPopup, resubscriptionOfferDev, sharedFeed,
          showChallengeCelebration, showIntro, showTestChallenges, showTestOfferUIs,
          showTestPremiumRewards, spinnerChooseTraining, testAssetEnabled, testClearPurchase,
          testConnect, testLapsSet, testPayCanceled, testPaySuccess, testPayUnavailable,
          testSyncingDownloadedTrails, trailsPromotionFreePopUpDev, trailsPromotionPremiumPopUpDev,
          useProductionSubscriptions);
    }
    // getResourceName turns the integer id into its package:type/name form so the message is
    // readable. For example, a missing useProductionSubscriptions view gives a name ending in
    // id/useProductionSubscriptions.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException makes a layout that does not match the binding fail when
    // bind runs, instead of later through a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
