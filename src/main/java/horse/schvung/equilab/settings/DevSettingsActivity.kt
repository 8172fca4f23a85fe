/*
 * Builds a developer settings screen whose widgets read and write debug overrides kept in
 * MockSettings, AppPrefs, FeatureFlag and Experiments, and that launch app screens with fixed test
 * arguments. onCreate inflates the view binding first and then calls a series of setup methods,
 * each of which wires one group of views. The listeners they install forward to handlers in the
 * companion object, which get the activity passed in explicitly because they have no instance of
 * their own. Some buttons are inflated at runtime and given fixed ids so later code can find them
 * again, such as the premium state picker, which is filled in once the premium cache has been
 * refreshed off the main thread. Mock training choices pair a motion asset with a location asset
 * by shared base name, and are kept in a list index-aligned with the spinner.
 */
package horse.schvung.equilab.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.braze.ui.support.ViewUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.SetOptions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult

import horse.schvung.equilab.R
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.FeatureFlagValue
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.CelebrationActivity
import horse.schvung.equilab.reactActivities.ChallengeSummaryActivity
import horse.schvung.equilab.reactActivities.CrashActivity
import horse.schvung.equilab.reactActivities.EmailOptInActivity
import horse.schvung.equilab.reactActivities.GoalSettingsActivity
import horse.schvung.equilab.reactActivities.InterruptTrainingActivity
import horse.schvung.equilab.reactActivities.MonthlyRecap
import horse.schvung.equilab.reactActivities.NewFeatureOnboardingPopup
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.reactActivities.PremiumEntryPoint
import horse.schvung.equilab.reactActivities.PremiumOnboardingPopup
import horse.schvung.equilab.reactActivities.ReactAfterTrainingActivity
import horse.schvung.equilab.reactActivities.ResubscriptionOfferActivity
import horse.schvung.equilab.reactActivities.SharedFeed
import horse.schvung.equilab.reactActivities.SimpleIntroActivity

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.ChallengeStatusFilter
import app.lannetro.ChallengeStore
import time.Clock as DateFormatter
import app.lannetro.ItemPickerDialog
import app.lannetro.MockSettings
import app.lannetro.PickerItem
import app.lannetro.PremiumBilling
import app.lannetro.TrainingSync

import app.ui.binding.DevSettingsBinding

/**
 * Besides its views, the activity holds only the binding, the mock training pairs and the title
 * tap counter; the switches and pickers write to shared settings objects rather than to fields
 * here, so their effects remain after the screen closes.
 */
class DevSettingsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any setup method runs; every setup and handler reaches views
     * through it, so touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: DevSettingsBinding
    /**
     * Filled by loadMockTrainings in the same order as the spinner labels it returns, so spinner
     * position N always refers to testTrainings[N].
     */
    private val testTrainings: ArrayList<TestTrainings> = ArrayList()
    /**
     * One playable mock ride: the motion asset file name and the matching location or velocity
     * asset file name.
     */
    private data class TestTrainings(
        val motion: String,
        val location: String)
    /**
     * Starts at 1 so the first tap reports "Pressed 1"; the third tap starts the training sync,
     * and because the counter lives on this instance, reopening the screen allows it once more.
     */
    private var tapCount = 1

    /**
     * Looked up by a motion file's base name, and every lookup falls back to the base name itself,
     * so a file with no entry is listed under its own base name.
     */
    private val gpsLabels = mapOf(
        "" to "poor gps at start 1",
        "" to "poor gps at start 2")

    /**
     * Nested inside the activity so it can reach the private binding; it holds no state of its
     * own.
     */
    private object PremiumStateRefresher {
        // viewId must be the id assigned to the picker button in addPremiumStateButton, since the
        // button is located inside premiumView by that id.
        fun applyPremiumStatus(activity: DevSettingsActivity, viewId: Int) {
            val view = activity.binding.premiumView.findViewById<RelativeLayout>(viewId)
            val overriddenState = AppPrefs.devForcePremiumState
            val cache = PremiumCache.instance
            val expirationDate = cache.currentPremiumState?.expirationDate
            // Branches are tested in order, so a user with hasPremium true is shown as ongoing
            // even if the expiration date has passed. Example: hasPremium true with no expiration
            // date gives "onGoing without expires date"; hasPremium false with an expiration date
            // before now gives "Expired grace period".
            val status = if (cache.currentPremiumState?.hasPremium == true) {
                "onGoing" + (if (expirationDate != null) ", end: $expirationDate" else " without expires date")
            } else if (expirationDate != null && expirationDate.before(Date())) {
                "Expired grace period"
            } else if (cache.currentPremiumState?.eligibleForTrial == true) {
                "Free"
            } else {
                "Not handled"
            }
            // For example "Default (Free)"; this exact string is also offered in the picker as the
            // choice that means no override.
            val defaultLabel = "Default (" +
                    status +
                    ")"
            val premiumState = overriddenState?.hasPremium
            // An override with hasPremium true shows the first label, one with hasPremium false
            // shows the second, and no override shows the computed default label.
            var selectedValue = when (premiumState) {
                true -> "Unlimited free premium"
                false -> "Never bought premium"
                null -> defaultLabel
            }

            view.findViewById<TextView>(R.id.buttonStateSelectorText)?.text = selectedValue

            // selectedValue is captured by this closure and updated through onPicked, so reopening
            // the picker preselects the last choice made during this visit.
            view.findViewById<LinearLayout>(R.id.buttonStateSelector)?.setOnClickListener {
                showPremiumStateOptions(
                    options = listOf(
                        "Unlimited free premium",
                        "Never bought premium",
                        "Expired premium",
                        defaultLabel
                    ),
                    activity = activity,
                    buttonView = view,
                    currentValue = selectedValue,
                    onPicked = { newValue ->
                        selectedValue = newValue
                    }
                )
            }
        }

        // Shows the options in a picker, updates the button label and records the picked state as
        // the forced premium override.
        private fun showPremiumStateOptions(
            options: List<String>,
            activity: DevSettingsActivity,
            buttonView: View,
            currentValue: String,
            onPicked: (String) -> Unit
        ) {
            // Each label serves as both item id and display text, so the picked id can be compared
            // directly with the entries of options.
            val pickerItems = options.map { label ->
                PickerItem(label, null, label)
            }

            val dialog = ItemPickerDialog(activity, pickerItems.toMutableList())
            dialog.showPicker(currentValue, null) { selected ->
                val selectedLabel: String = selected.id
                val selectedText: String = selected.text

                onPicked(selectedLabel)
                buttonView.findViewById<TextView>(R.id.buttonStateSelectorText)?.text = selectedText

                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, so yesterday is now minus
                // 86,400,000 ms and twoDaysAgo is now minus 172,800,000 ms.
                val yesterday = Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24)
                val twoDaysAgo = Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 2)

                // Matching is by position in options, so the order of the list built in
                // applyPremiumStatus decides which state each label writes; reordering that list
                // changes what gets stored.
                val toWrite = when (selectedLabel) {
                    options[0] -> PremiumState(true)
                    options[1] -> PremiumState(false)
                    options[2] -> PremiumState(false, false,
                        expirationDate = yesterday,
                        periodEndDate = twoDaysAgo)

                    options[3] -> null // default state -> remove
                    else -> null
                }

                // Stored as soon as an item is picked; the label was already updated above and
                // applyPremiumStatus is not run again.
                AppPrefs.devForcePremiumState = toWrite
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is inflated and set as the content view before any setup call, because each
        // of them reads its views through binding.
        binding = DevSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupResetPopupButton()
        setupDisableButton()
        setupOnboardingSeenButton()
        setupPremiumPopupButtons()

        setupEmailOptInButton()
        setupResubscriptionButton()
        setupPremiumActivityButton()
        setupSummaryButton()
        setupGoalSettingsButton()
        setupMockLocations()
        addExperimentResetButton()
        setupSimpleIntroButton()
        setupNotificationTypeSpinner()

        setupSharedFeedButton()

        setupInstallationIdButton()
        setupInstallationTokenButton()

        setupDebugSwitchM()
        setupDebugSwitchS()
        setupDebugSwitchL()
        setupDebugSwitchQ()
        setupDebugSwitchG()
        setupDebugSwitchP()
        setupDebugSwitchN() // trails dev features
        setupDebugSwitchO()
        setupReactTrainingButton()
        setupMonthlyRecapButton()
        setupCrashButton()
        addChallengeCountButton()
        setupDebugSwitchT()
        setupFlagResetButton()

        binding.prettyAccount.setOnClickListener { onTitleTapped(this, it) }

        binding.refferalPopup.setOnClickListener { openPremiumOnboardingPopup(this, it) }
        setupPremiumPurchaseButtons()
        addPremiumStateButton()
        // This reset button is added to flagsView before rebuildFeatureFlagButtons runs, so it
        // stays first; later rebuilds append their replacement buttons after it.
        val button = layoutInflater.inflate(R.layout.standard_button_layout, null)
        val buttonText = button.findViewById<TextView>(R.id.text)
        buttonText?.text = "Reset feature flag values"

        button.setOnClickListener { resetFeatureFlags(this, it) }
        binding.flagsView.addView(button)
        rebuildFeatureFlagButtons()
    }

    private fun setupFlagResetButton() {
        binding.clearResubscriptionOfferSeenFlag.setOnClickListener {
            onResetPopupFlag(it)
        }
    }

    private fun setupPremiumPopupButtons() {
        binding.showTrailsPromotionPremium.setOnClickListener { showTrailsPromotionPremiumPopup(this, it) }
        binding.showTrailsPromotionFree.setOnClickListener { showTrailsPromotionFreePopup(this, it) }
    }

    /**
     * Fills the training spinner from the asset files, shows the stored mock values, and then
     * attaches listeners that write changes back to MockSettings.
     */
    private fun setupMockLocations() {
        //open test files
        val m = loadMockTrainings()
        val adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, m.toTypedArray())
        binding.spinnerChooseTraining.adapter = adapter

        // The stored value is applied before the listener is attached, so this initial assignment
        // does not write back into MockSettings.
        binding.testAssetEnabled.isChecked = MockSettings.useTestTraining
        binding.testAssetEnabled.setOnCheckedChangeListener { v, b -> onDebugSwitchOneChanged(v, b) }

        binding.testLapsSet.setText(MockSettings.nrOfTestLaps.toString(), TextView.BufferType.EDITABLE)

        // indexOf gives -1 when the stored alias is not among the aliases loaded from assets.
        binding.spinnerChooseTraining.setSelection(
            m.indexOf(MockSettings.aliasOrId)
        )

        binding.spinnerChooseTraining.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                // Any reported selection copies the chosen file pair into MockSettings.
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                    applySelectedMockTraining()
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }

        binding.testLapsSet.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text such as "abc" stores 0; "12" stores 12.
                val laps = s?.toString()?.toIntOrNull() ?: 0
                MockSettings.nrOfTestLaps = laps
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // No-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // No-op
            }
        })

    }

    private fun loadMockTrainings(): List<String> {
        // Lists only the top level of the assets folder; a null listing yields an empty spinner
        // and adds no pairs.
        val files = assets.list("") ?: return ArrayList()

        //extract aliases of location files
        val result = ArrayList<String>()

        val motionFiles = ArrayList<String>()
        // Any asset whose name contains "motion" is a candidate.
        for (f in files) {
            if (f.contains("motion"))
                    motionFiles.add(f)
        }

        for (m in motionFiles) {
            // The base is the text before the first dot. Example: "ride1.motion.csv" gives base
            // "ride1", which pairs with "ride1.location.csv". The match is a substring test, so
            // "ride10.location.csv" would also match, and the first hit in listing order wins.
            val base = m.split('.')[0]
            val alias = gpsLabels[base] ?: base

            val l = files.find {
                it.contains(base) &&
                        (it.contains("location") || it.contains("velocity"))
            }
            // Motion files without a partner are skipped, so result and testTrainings grow
            // together and their indexes stay aligned.
            if (l != null) {
                result.add(alias)
                testTrainings.add(TestTrainings(m, l))
            }
        }

        return result
    }

    private fun applySelectedMockTraining() {
        // The spinner position is used directly as an index into testTrainings, which relies on
        // the alignment set up in loadMockTrainings.
        val position = binding.spinnerChooseTraining.selectedItemPosition

        MockSettings.filenameMotion = testTrainings[position].motion
        MockSettings.filenameVelocity = testTrainings[position].location
        // The alias is derived the same way as in loadMockTrainings, so the stored alias matches a
        // spinner label and setupMockLocations can select it again next time.
        val base = MockSettings.filenameMotion.split('.')[0]

        MockSettings.aliasOrId = gpsLabels[base] ?: base
    }

    private fun setupMonthlyRecapButton() {
        binding.monthlyRecapDemo.setOnClickListener { openMonthlyRecap(this, it) }
    }

    private fun setupInstallationIdButton() {
        binding.copyInstallationId.setOnClickListener { copyInstallationId(this, it) }
    }

    private fun setupInstallationTokenButton() {
        binding.copyInstallationAuthToken.setOnClickListener { fetchInstallationToken(this, it) }
    }

    private fun setupSimpleIntroButton() {
        binding.showIntro.setOnClickListener { openSimpleIntro(this, it) }
    }

    private fun setupGoalSettingsButton() {
        binding.goalSettings.setOnClickListener { openGoalSettings(this, it) }
    }

    private fun setupCrashButton() {
        binding.forceReactCrash.setOnClickListener { openCrashActivity(this, it) }
    }

    private fun setupSummaryButton() {
        binding.monthlyChallengeSummary.setOnClickListener { openChallengeSummary(this, it) }
    }

    private fun setupPremiumActivityButton() {
        binding.recurringBuyScreen.setOnClickListener { openPremiumActivity(this, it) }
    }

    private fun setupResubscriptionButton() {
        binding.resubscriptionOfferDev.setOnClickListener { openResubscriptionOffer(this, it) }
    }

    private fun setupSharedFeedButton() {
        binding.sharedFeed.setOnClickListener { openSharedFeed(this, it) }
    }

    private fun setupEmailOptInButton() {
        binding.emailOptInDev.setOnClickListener { openEmailOptIn(this, it) }
    }

    private fun setupNotificationTypeSpinner() {
        // The order of this list defines the spinner positions that openInterruptScreen indexes
        // back into.
        val options = ArrayList<String>().apply {
            add("lowBatteryAllPhones")
            add("onePlus")
            add("")
            add("forAllPhones")
        }

        val spinnerArrayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            options.toTypedArray()
        )

        binding.chooseInterruptScreen.adapter = spinnerArrayAdapter

        binding.chooseInterruptScreen.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                // The click listener goes on the view reported for the selected item and is
                // replaced on every new selection, capturing that item's position.
                p1?.setOnClickListener { openInterruptScreen(options, position, this@DevSettingsActivity, it) }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }
    }

    private fun setupOnboardingSeenButton() {
        binding.clearTrailsPromotionPopUpSeenFlag.setOnClickListener {
            markTrailsOnboardingSeen(it)
        }
    }

    private fun setupDisableButton() {
        binding.clearPremiumRepackagingPopUpSeenFlag.setOnClickListener { onDisableAutoPopup(it) }
    }
    private fun setupResetPopupButton() {
        binding.clearPremiumRepackagingOnboardingBubbleSeenFlag.setOnClickListener { onDisableDebugFlagA(it) }
    }
    private fun setupDebugSwitchS() {
        // As with the other switches, the stored value is shown before the listener is attached.
        binding.useProductionSubscriptions.isChecked =
            MockSettings.isUseProductionSubscriptions()
        binding.useProductionSubscriptions.setOnCheckedChangeListener { v, b -> onDebugSwitchFourChanged(v, b) }
    }
    private fun setupDebugSwitchM() {
        binding.enableDebugNoMovement.setOnCheckedChangeListener { v, b -> onDebugSwitchTwoChanged(v, b) }
    }

    private fun setupDebugSwitchO() {
        binding.testSyncingDownloadedTrails.isChecked =
            MockSettings.devForceShortDownloadedTrailSyncInterval
        binding.testSyncingDownloadedTrails.setOnCheckedChangeListener { v, b -> onDebugSwitchTenChanged(v, b) }
    }

    private fun setupReactTrainingButton() {
        binding.afterTraining.setOnClickListener { openReactAfterTraining(this, it) }
    }

    private fun setupDebugSwitchL() {
        binding.enableChallengeResetButton.isChecked =
            MockSettings.resetChallengeButton
        binding.enableChallengeResetButton.setOnCheckedChangeListener { v, b -> onDebugSwitchSixChanged(v, b) }
    }
    private fun setupDebugSwitchP() {
        binding.showTestOfferUIs.isChecked = MockSettings.showTestOfferUIs
        binding.showTestOfferUIs.setOnCheckedChangeListener { v, b -> onDebugSwitchEightChanged(v, b) }
    }
    private fun setupDebugSwitchQ() {
        binding.showTestChallenges.isChecked =
            MockSettings.showTestChallenges

        binding.showTestChallenges.setOnCheckedChangeListener { v, b -> onDebugSwitchSevenChanged(v, b) }
    }
    private fun setupDebugSwitchG() {
        binding.showTestPremiumRewards.isChecked = MockSettings.showTestPremiumRewards
        binding.showTestPremiumRewards.setOnCheckedChangeListener { v, b -> onDebugSwitchNineChanged(v, b) }
    }
    private fun setupDebugSwitchT() {
        binding.mockResubscriptionOffer.isChecked = MockSettings.showTestPremiumRewards
        binding.mockResubscriptionOffer.setOnCheckedChangeListener { v, b -> onDebugSwitchFiveChanged(v, b) }
    }
    private fun setupDebugSwitchN() {
        binding.enableTrailsDevFeatures.isChecked = MockSettings.trailsDevFeatures
        binding.enableTrailsDevFeatures.setOnCheckedChangeListener { v, b -> onDebugSwitchThreeChanged(v, b) }
    }
    private fun addExperimentResetButton() {
        // The reset button is added first; the rows for each experiment are then added by
        // Experiments using this binding.
        val button = layoutInflater.inflate(R.layout.standard_button_layout, null)
        val buttonText = button.findViewById<TextView>(R.id.text)
        buttonText?.text = "Reset experiment values"

        button.setOnClickListener { resetExperimentsOnClick(this, it) }

        binding.experimentsView.addView(button)

        Experiments.addAllExperimentsToView(this, this.binding)
    }

    /**
     * Called from onCreate and again after resetFeatureFlags; each flag's old button is removed by
     * id and a fresh one is appended, so the labels reread flag.valueText.
     */
    private fun rebuildFeatureFlagButtons() {
        var index = 0
        // Ids depend only on enum order, so a given flag gets the same id on every rebuild: the
        // first flag is 20220614, the second 20220615, and so on.
        FeatureFlag.values().forEach { flag ->
            // Fixed ids per flag so a rebuild can find and replace the previous button
            val id = 20220614 + index++
            binding.flagsView.findViewById<RelativeLayout>(id)?.let {
                ViewUtils.removeViewFromParent(it)
            }

            // Each button captures its own copy, which onPicked updates so the picker preselects
            // the value chosen last.
            var value: String? = flag.valueText
            val button = layoutInflater.inflate(R.layout.standard_picker_button, null)
            button.id = id
            button.findViewById<TextView>(R.id.buttonLabel)?.text = flag.devSettingsText
            button.findViewById<TextView>(R.id.buttonStateSelectorText)?.text = value

            button.findViewById<LinearLayout>(R.id.buttonStateSelector)?.setOnClickListener {
                showFeatureFlagPicker(
                    flag = flag,
                    activity = this,
                    currentValue = value,
                    onPicked = { newValue ->
                        value = newValue
                    },
                    flagButton = button,
                    buttonView = it
                )
            }

            binding.flagsView.addView(button)
        }
    }

    /**
     * The button is shown with a placeholder label at once and filled in once the premium cache
     * has been refreshed.
     */
    private fun addPremiumStateButton() {
        val button = layoutInflater.inflate(R.layout.standard_picker_button, null)
        // This id must equal the one passed to applyPremiumStatus below, which finds the button by
        // it.
        button.id = 20220519
        button.findViewById<TextView>(R.id.buttonLabel)?.text = "Premium State"
        button.findViewById<TextView>(R.id.buttonStateSelectorText)?.text = "Fetching data..."

        binding.premiumView.addView(button)

        // The forced cache refresh runs on the IO dispatcher; applying the status has to wait for
        // it so the default label reflects fresh data, and it runs on the UI thread because it
        // changes views.
        CoroutineScope(Dispatchers.IO).launch {
            PremiumCache.instance.updateCache(force = true)
            this@DevSettingsActivity.runOnUiThread {
                PremiumStateRefresher.applyPremiumStatus(this@DevSettingsActivity, 20220519)
            }
        }
    }

    private fun setupPremiumPurchaseButtons() {
        // One PremiumBilling instance is shared by all test buttons, so the client connected
        // through testConnect is the same one later purchase launches use.
        val manager = PremiumBilling(this)
        binding.testConnect.setOnClickListener {
            refreshPremiumStatus(manager, this, it)
        }

        // The purchase buttons are wired only if a user id exists when the screen is created;
        // otherwise only testConnect responds.
        val userId = AppUtils.currentUserId
        if (userId != null) {
            binding.testPaySuccess.setOnClickListener {
                simulatePurchaseTest(manager, this, userId, it)
            }

            binding.testPayCanceled.setOnClickListener {
                simulateCanceledPurchase(manager, this, userId, it)
            }

            binding.testPayUnavailable.setOnClickListener {
                simulateUnavailablePurchase(manager, this, userId, it)
            }

            binding.testClearPurchase.setOnClickListener {
                clearPremiumState(manager, it)
            }
        }
    }

    private fun addChallengeCountButton() {
        val button = layoutInflater.inflate(R.layout.standard_picker_button, null)
        button.id = 20230519

        button.findViewById<TextView>(R.id.buttonLabel)?.text = "CelebrationScreen"
        button.findViewById<TextView>(R.id.buttonStateSelectorText)?.text = "Choose amount of Challenges"

        binding.celebrationView.addView(button)

        button.findViewById<LinearLayout>(R.id.buttonStateSelector).setOnClickListener {
            lifecycleScope.launch {
                // Keeps only the challenge of entries marked as joined, dropping the others.
                val challenges = ChallengeStore.getInstance().getJoinedChallenges(ChallengeStatusFilter.ON_GOING_ONLY).mapNotNull {
                    if (it.isJoined) it.challenge else null
                }
                val options: ArrayList<PickerItem> = ArrayList(challenges.size)
                // Builds options 1 through N with id "i" and text "i Challenges"; with no joined
                // challenges the picker has no items.
                for (i in  1..challenges.size) {
                    val option = PickerItem(i.toString(), null, "$i Challenges")
                    options.add(option)
                }

                val dialog = ItemPickerDialog(this@DevSettingsActivity, options.toMutableList())
                // Picking id "3" passes the first three challenges, via subList(0, 3), to the
                // celebration screen.
                dialog.showPicker(null, null) { selected ->
                    startActivity(
                        CelebrationActivity.createIntent(
                            this@DevSettingsActivity,
                            challenges.subList(0, selected.id.toInt())
                        )
                    )
                }
            }
        }
    }

    /**
     * Handlers here receive the activity as an argument; their view and buttonView parameters
     * exist only to match the listener shapes.
     */
    companion object {
        private fun onDebugSwitchOneChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.useTestTraining = isChecked
        }
        private fun onDebugSwitchFourChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.setUseProductionSubscriptions(isChecked)
        }
        private fun onDebugSwitchSevenChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.showTestChallenges = isChecked
        }
        private fun onDebugSwitchEightChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.showTestOfferUIs = isChecked
        }
        private fun onDebugSwitchNineChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.showTestPremiumRewards = isChecked
        }
        private fun onDebugSwitchSixChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.resetChallengeButton = isChecked
        }
        private fun onDebugSwitchTwoChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.mockEnabled = isChecked
        }
        private fun onDebugSwitchThreeChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.trailsDevFeatures = isChecked
        }
        private fun onDebugSwitchFiveChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.mockResubscriptionOffer = isChecked
        }
        private fun onDebugSwitchTenChanged(buttonView: CompoundButton, isChecked: Boolean) {
            MockSettings.devForceShortDownloadedTrailSyncInterval = isChecked
        }
        private fun onDisableAutoPopup(view: View) {
            AppPrefs.hasSeenPremiumRepackagingPopUp = false
        }
        private fun onDisableDebugFlagA(view: View) {
            AppPrefs.hasSeenPremiumRepackagingOnboardingBubble = false
        }

        private fun onResetPopupFlag(view: View) {
            AppPrefs.hasSeenResubscriptionOffer = false
        }
        private fun markTrailsOnboardingSeen(view: View) {
            // Nothing is written when no user is signed in.
            val currentUserId = AppUtils.currentUserId ?: return
            // Chooses the field by current premium status: a premium user's write targets
            // onboarding_trailsPromotionPremium_seenAt, anyone else's targets
            // onboarding_trailsPromotionFree_seenAt.
            val device = if (AppUtils.hasPremium()) "trailsPromotionPremium" else "trailsPromotionFree"
            val onboardingData = mapOf("_info" to
                    mapOf("onboarding_${device}_seenAt" to null)
                            )
            // A merge write sets only that nested field to null, leaving the document's other
            // fields and the rest of _info untouched.
            UserData.documentRef(currentUserId).set(onboardingData, SetOptions.merge())
        }

        private fun onTitleTapped(activity: DevSettingsActivity, view: View) {
            with(activity) {
                // Taps 1 and 2 show the counter, tap 3 starts TrainingSync, and tap 4 or later
                // only shows a refusal; the counter grows on every tap.
                if (tapCount < 3) {
                    Toast.makeText(this, "Pressed $tapCount", Toast.LENGTH_SHORT).show()
                } else if (tapCount == 3) {
                    Toast.makeText(this, "Making it pretty", Toast.LENGTH_SHORT).show()
                    TrainingSync(this).syncTrainings()
                } else {
                    Toast.makeText(
                        this, "Can only do it once per visit",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                this.tapCount++
            }
        }

        private fun openPremiumOnboardingPopup(activity: DevSettingsActivity, view: View) {
            activity.startActivity(
                Intent(
                    activity,
                    PremiumOnboardingPopup::class.java
                )
            )
        }

        fun resetExperimentsOnClick(activity: DevSettingsActivity, view: View) {
            Experiments.resetAllExperiments()
            // After the reset, the experiment rows are built again with the same call onCreate
            // uses.
            Experiments.addAllExperimentsToView(activity, activity.binding)

            Toast.makeText(activity, "Experiment values now reset", Toast.LENGTH_SHORT).show()
        }

        fun resetFeatureFlags(activity: DevSettingsActivity, view: View) {
            // Each flag is reset with the no-argument setValue, and the buttons are then rebuilt
            // so their labels reread each flag's value.
            FeatureFlag.values().forEach {
                it.setValue()
            }
            activity.rebuildFeatureFlagButtons()

            Toast.makeText(activity, "Feature flag values now reset", Toast.LENGTH_SHORT).show()
        }

        private fun showFeatureFlagPicker(
            flag: FeatureFlag,
            activity: DevSettingsActivity,
            currentValue: String?,
            onPicked: (String?) -> Unit,
            flagButton: View,
            buttonView: View
        ) {
            // Three choices are offered: the id for enabled, the id for disabled, and the flag's
            // default text.
            val pickerItems = listOf(
                FeatureFlagValue.ENABLED.getId(),
                FeatureFlagValue.DISABLED.getId(),
                flag.defaultText
            ).map { label ->
                PickerItem(label, null, label)
            }

            val dialog = ItemPickerDialog(activity, pickerItems.toMutableList())
            dialog.showPicker(currentValue, null) { selected ->
                onPicked(selected.id)
                flagButton.findViewById<TextView>(R.id.buttonStateSelectorText)?.text =
                    selected.id

                // Picking the default text stores null rather than that text; picking the enabled
                // id stores that id.
                val newValue = if (selected.id == flag.defaultText) null else selected.id
                flag.setValue(newValue)
            }
        }

        private fun openCrashActivity(activity: DevSettingsActivity, view: View) {
            activity.startActivity(CrashActivity.createIntent(activity))
        }

        private fun openGoalSettings(activity: DevSettingsActivity, view: View) {
            activity.startActivity(GoalSettingsActivity.createIntent(activity, ""))
        }

        fun showTrailsPromotionFreePopup(activity: DevSettingsActivity, view: View) {
            activity.startActivity(
                NewFeatureOnboardingPopup.createIntent(activity, "trailsPromotionFree", Date())
            )
        }

        fun showTrailsPromotionPremiumPopup(activity: DevSettingsActivity, view: View) {
            activity.startActivity(
                NewFeatureOnboardingPopup.createIntent(activity, "trailsPromotionPremium", Date())
            )
        }

        fun openInterruptScreen(options: List<String>, position: Int, activity: DevSettingsActivity, it: View) {
            // Two options pass a second argument equal to the option itself; all others use the
            // one-argument form.
            val intent = if (options[position] == "onePlus")
                InterruptTrainingActivity.newIntent(activity, options[position], "onePlus")
            else if (options[position] == "")
                InterruptTrainingActivity.newIntent(activity, options[position], "")
            else
                InterruptTrainingActivity.newIntent(activity, options[position])

            activity.startActivity(intent)
        }

        fun openMonthlyRecap(activity: DevSettingsActivity, view: View) {
            // The monthly recap is opened with the current date formatted by DateFormatter.
            val instant = DateFormatter.format(Date())
            activity.startActivity(
                MonthlyRecap.createIntent(
                    activity, instant
                )
            )
        }

        fun openChallengeSummary(activity: DevSettingsActivity, view: View) {
            activity.startActivity(
                ChallengeSummaryActivity.createIntent(
                    activity,
                    ""
                ),
            )
        }

        fun openPremiumActivity(activity: DevSettingsActivity, view: View) {
            activity.startActivity(
                PremiumActivity.createIntent(
                    activity,
                    SubscriptionReason.RecurringPopup,
                    PremiumEntryPoint.OpenedFromRecurringBuyScreen,
                    null
                )
            )
        }

        fun openResubscriptionOffer(activity: DevSettingsActivity, view: View) {
            activity.startActivity(
                ResubscriptionOfferActivity.createIntent(
                    activity,
                    SubscriptionReason.Unknown
                )
            )
        }

        fun openSharedFeed(activity: DevSettingsActivity, view: View) {
            activity.startActivity(SharedFeed.createIntent(activity))
        }

        fun openEmailOptIn(activity: DevSettingsActivity, view: View) {
            activity.startActivity(EmailOptInActivity.createIntent(activity))
        }

        fun openSimpleIntro(activity: DevSettingsActivity, view: View) {
            activity.startActivity(SimpleIntroActivity.createIntent(activity))
        }

        fun openReactAfterTraining(activity: DevSettingsActivity, view: View) {
            activity.startActivity(
                ReactAfterTrainingActivity.createIntent(
                    activity, "mockTrainingId",
                    false, true,
                    null, null, null, null, null
                )
            )
        }

        fun fetchInstallationToken(activity: DevSettingsActivity, view: View) {
            // getToken(true) forces a fresh token; the result arrives asynchronously in
            // onInstallationTokenResult.
            FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener { task ->
                onInstallationTokenResult(activity, task)
            }
        }

        fun onInstallationTokenResult(activity: DevSettingsActivity, task: Task<InstallationTokenResult>) {
            // On success a long toast shows the token; a failed task shows nothing.
            if (task.isSuccessful) {
                Toast.makeText(
                    activity, "Installation auth token ${task.result?.token} " +
                            "was copied to clipboard",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        fun copyInstallationId(activity: DevSettingsActivity, view: View) {
            // The id is read from AppPrefs rather than asked from Firebase here; if none is
            // stored, only the failure toast appears.
            val id = AppPrefs.devInstallationId
            if (id != null) {
                val clipboard =
                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("insllationId", id)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(
                    activity,
                    "Installation id $id was copied to clipboard",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else
                Toast.makeText(
                    activity,
                    "Couldn't get installation id",
                    Toast.LENGTH_SHORT
                ).show()
        }

        /**
         * Connects the billing client on the IO dispatcher; a result code of 0 counts as success
         * and enables and recolors all four test purchase buttons, while any other code changes
         * nothing.
         */
        fun refreshPremiumStatus(manager: PremiumBilling, activity: DevSettingsActivity, view: View) {
            // connect the billing client, then enable the test purchase buttons
            CoroutineScope(Dispatchers.IO).launch {
                val errorCode = manager.connectClient()
                if (errorCode != 0)
                    "error response code: $errorCode"
                else {
                    with(activity) {
                        binding.run {
                            testPaySuccess.isEnabled = true
                            testPayCanceled.isEnabled = true
                            testPayUnavailable.isEnabled = true
                            testClearPurchase.isEnabled = true

                            testPaySuccess.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                            testPayCanceled.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                            testPayUnavailable.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                            testClearPurchase.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                        }
                    }
                }
            }
        }

        fun simulatePurchaseTest(manager: PremiumBilling, activity: DevSettingsActivity, userId: String, view: View) {
            // The product ids used by these three methods are Google Play Billing's reserved
            // static test products, each giving a fixed purchase outcome.
            manager.launchPurchaseFlow(
                activity, "android.test.purchased",
                userId, SubscriptionReason.Unknown
            )
        }

        fun simulateCanceledPurchase(manager: PremiumBilling, activity: DevSettingsActivity, userId: String, view: View) {
            manager.launchPurchaseFlow(
                activity, "android.test.canceled",
                userId, SubscriptionReason.Unknown
            )
        }

        fun simulateUnavailablePurchase(manager: PremiumBilling, activity: DevSettingsActivity, userId: String, view: View) {
            manager.launchPurchaseFlow(
                activity, "android.test.item_unavailable",
                userId, SubscriptionReason.Unknown
            )
        }

        fun clearPremiumState(manager: PremiumBilling, view: View) {
            // Delegates to the billing manager to consume its pending purchase tokens.
            manager.consumePendingTokens()
        }
    }
}
