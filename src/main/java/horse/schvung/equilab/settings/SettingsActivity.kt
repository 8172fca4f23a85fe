/*
 * Builds the settings screen as a vertical list of rows, one per enabled SettingsItem, and sends
 * each row's tap to a handler that opens another screen, a dialog or a browser or store link.
 * onCreate sets up the binding only when user data is present, and onResume clears and refills the
 * list each time the screen comes back, so rows follow the current flags, premium state and
 * dev-menu setting. The wearable dialog pairs a watch by writing the signed-in user id into a
 * Firestore document, off the main thread, then returns to the UI thread through the nested
 * handler classes. Logout signs out, then clears local data on a background coroutine and restarts
 * MainActivity as a fresh task.
 */
package horse.schvung.equilab.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import butterknife.ButterKnife
import com.facebook.CallbackManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.messaging.FirebaseMessaging
import horse.schvung.equilab.BackgroundInformationActivity
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.PhoneModel
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.ImageRetriever
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.segmentAnalytics.AnalyticsInstance
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.LiveTrackingSettingsActivity
import horse.schvung.equilab.reactActivities.PremiumEntryPoint
import app.training.TrainingFilesManager
import app.lannetro.TrainingSync2
import app.ui.binding.SettingsBinding
import app.lannetro.AppPrefs as AppSettings
import app.lannetro.AppUtils
import app.lannetro.PremiumNavigator
import app.lannetro.TrailFileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Screen whose rows are produced from SettingsItem values, filtered by itemFilter and rebuilt on
 * every resume.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned only in the else branch of onCreate; onResume and populateSettings read it.
     */
    lateinit var binding: SettingsBinding
    /**
     * Receives results forwarded by onActivityResult, and is handed to AccountSettingsManager when
     * the delete-account flow starts.
     */
    private val activityResultHelper = CallbackManager.Factory.create()

    /**
     * The declaration order of these values is the order the rows appear in, because
     * populateSettings walks entries in order.
     */
    enum class SettingsItem {
        Debug,
        Profile,
        Wearable,
        Notification,
        ValueUnits,
        LiveTracking,
        GoogleFit,
        BackgroundGuide,
        Premium,
        Rate,
        Faq,
        Promo,
        TermsAndCondition,
        PrivacyPolicy,
        ExperimentalFeatures,
        Support,
        Account,
        CopyUserId,
        Logout,
        DeleteAccount;

        // Only Profile and Promo have a description: the user's display name and the stored promo
        // code. Every other item gives null.
        val description: String?
            get() = when (this) {
                Profile -> AppUtils.getUserDisplayName()
                Promo -> AppSettings.promoCode
                else -> null
            }

        // Debug returns a fixed text before the inner when runs, so the inner Debug arm is never
        // reached. Every other item resolves its string resource through the given context.
        fun getTitle(context: Context): String = when (this) {
            Debug -> "Dev Settings"
            else -> context.getString(
                when (this) {
                    Debug -> R.string.General_edit
                    Profile -> R.string.general_edit_profile
                    Wearable -> R.string.general_wear_os
                    Notification -> R.string.settings_notification
                    ValueUnits -> R.string.settings_value_units
                    LiveTracking -> R.string.live_tracking_settings
                    GoogleFit -> R.string.general_services
                    BackgroundGuide -> R.string.settings_allow_background
                    Rate -> R.string.settings_rate_equilab
                    Faq -> R.string.settings_faq
                    Promo -> R.string.settings_promo_code
                    TermsAndCondition -> R.string.settings_privacy_policy_and_terms_and_condition
                    PrivacyPolicy -> R.string.login_privacy
                    Premium -> R.string.general_premium
                    ExperimentalFeatures -> R.string.settings_experimental_features
                    Support -> R.string.settings_contact_and_support
                    Account -> R.string.general_account
                    CopyUserId -> R.string.settings_copy_user_id
                    Logout -> R.string.settings_logout
                    DeleteAccount -> R.string.settings_delete_account
                }
            )
        }

        // && binds tighter than ||, so this reads !(Debug || (BackgroundGuide &&
        // !isRigthPhoneForBackground())). Debug is never prod, and BackgroundGuide is prod only on
        // the two detected phone models. For example, BackgroundGuide on any other model gives
        // !(false || (true && true)) = false.
        fun isProd(): Boolean = !(this == Debug || this == BackgroundGuide && !isRigthPhoneForBackground())

        // Calls PhoneModel.detectPhoneModel() once for each comparison and is true only for the
        // two models named.
        fun isRigthPhoneForBackground(): Boolean =
            PhoneModel.detectPhoneModel() == PhoneModel.HUAWEI ||
                PhoneModel.detectPhoneModel() == PhoneModel.ONEPLUS

        // Resolves the icon through the App singleton instead of a passed Context. Profile maps to
        // null, which makes createSettingView load the user's picture instead.
        val bitmap: Drawable?
            get() {
                val resourceId = when (this) {
                    Debug -> R.drawable.happyrider
                    Profile -> null
                    Wearable -> R.drawable.ic_watch_black_24dp
                    Notification -> R.drawable.ic_notifications_orange_18dp
                    ValueUnits -> R.drawable.ic_swap_horiz_orange_18dp
                    LiveTracking -> R.drawable.ic_live_tracking_icon
                    GoogleFit -> R.drawable.ic_sync_primary_24dp
                    BackgroundGuide -> R.drawable.ic_settings_guide
                    Rate -> R.drawable.ic_star_orange_50_36dp
                    Faq -> R.drawable.ic_help_orange_50_36dp
                    Promo -> R.drawable.ic_redeem_primary_24dp
                    TermsAndCondition -> R.drawable.ic_terms_conditions
                    PrivacyPolicy -> R.drawable.ic_privacy_policy
                    Premium -> R.drawable.ic_store
                    ExperimentalFeatures -> R.drawable.horse_cantering
                    Support -> R.drawable.contact_support
                    Account -> R.drawable.manage_accounts_24
                    CopyUserId -> R.drawable.ic_person_orange_50_36dp
                    Logout -> R.drawable.ic_power_settings_new_black_18dp
                    DeleteAccount -> R.drawable.ic_delete_forever
                }
                
                // A null id (Profile only) yields a null drawable, and no resource lookup takes
                // place.
                return if (resourceId != null) App.getInstance().getDrawable(resourceId) else null
            }
    }

    /**
     * Inflates one row with no parent, fills in its title and icon, and attaches the listener for
     * its item.
     */
    private fun createSettingView(item: SettingsItem): View {
        val view = layoutInflater.inflate(R.layout.activity_settings_listlayout, null)
        (view.findViewById<View>(R.id.settingsTitle) as TextView).text = item.getTitle(this)
        val drawable = item.bitmap
        if (drawable != null) {
            (view.findViewById<View>(R.id.settingsImage) as ImageView).setImageDrawable(drawable)
        } else if (item == SettingsItem.Profile) {
            val imageRetriever = ImageRetriever()
            imageRetriever.loadUserImage(
                DataCache.getInstance().userData,
                view.findViewById<View>(R.id.settingsImage) as ImageView,
                this
            )
        }
        // Each row gets its own listener, chosen by the exhaustive when in getClickListener.
        view.setOnClickListener(getClickListener(item))
        return view
    }

    /**
     * The when covers every SettingsItem, so adding an enum value fails to compile until a
     * listener is given here.
     */
    private fun getClickListener(settingsItem: SettingsItem): View.OnClickListener = when (settingsItem) {
        SettingsItem.Profile -> View.OnClickListener { editUserActivity() }
        SettingsItem.Notification -> View.OnClickListener { openNotifications() }
        SettingsItem.Wearable -> View.OnClickListener { showWearableDialog() }
        SettingsItem.ValueUnits -> View.OnClickListener { openValueConverter() }
        SettingsItem.LiveTracking -> View.OnClickListener {
            openLiveTracking()
        }
        SettingsItem.GoogleFit -> View.OnClickListener { openGoogleFit() }
        SettingsItem.BackgroundGuide -> View.OnClickListener { openBackgroundGuide() }
        SettingsItem.Rate -> View.OnClickListener { openRateApp() }
        SettingsItem.Faq -> View.OnClickListener { openFaq() }
        SettingsItem.Promo -> View.OnClickListener { openPromoDialog() }
        // Terms and privacy share one listener arm, and the URI is picked by comparing the
        // captured settingsItem.
        SettingsItem.TermsAndCondition, SettingsItem.PrivacyPolicy -> View.OnClickListener {
            val uri = Uri.parse(
                if (settingsItem == SettingsItem.TermsAndCondition)
                    "https://app.example/termsandconditions"
                else
                    "https://app.example/privacypolicy"
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        SettingsItem.Premium -> View.OnClickListener { openPremium() }
        SettingsItem.ExperimentalFeatures -> View.OnClickListener { openExperimentalFeatures() }
        SettingsItem.Support -> View.OnClickListener { sendSupportEmail() }
        SettingsItem.Account -> View.OnClickListener { openAccounts() }
        SettingsItem.CopyUserId -> View.OnClickListener { copyUserId() }
        SettingsItem.Logout -> View.OnClickListener { onLogoutClicked() }
        SettingsItem.DeleteAccount -> View.OnClickListener { onDeleteAccountClicked() }
        SettingsItem.Debug -> View.OnClickListener { openDevSettings() }
    }

    /**
     * Forwards every activity result to the callback manager so flows started with it receive
     * their results.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * When cached user data is missing, the screen hands over to MainActivity and finishes without
     * inflating anything, so binding is left unassigned on that path.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DataCache.getInstance().isUserDataMissing()) {
            startActivity(Intent(this@SettingsActivity, MainActivity::class.java))
            finish()
        } else {
            binding = SettingsBinding.inflate(layoutInflater)
            setContentView(binding.root)
            ButterKnife.bind(this)
            // This second check opens MainActivity but does not finish, so this screen stays on
            // the back stack behind it.
            if (DataCache.getInstance().userData == null) {
                startActivity(Intent(this@SettingsActivity, MainActivity::class.java))
            }
            setSupportActionBar(binding.settingsToolbar)
            supportActionBar?.apply {
                setTitle(R.string.settings_settings)
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
            // The version label is a fixed text set here and is not read from the package.
            val str = "9.241016.14637 (14637)"
            binding.appVersion.text = str
        }
    }

    /**
     * Clearing the container first keeps rows from being added twice. Rebuilding on every resume
     * picks up changes made on other screens or in dialogs, such as the dev-menu toggle, the promo
     * code or the profile name.
     */
    override fun onResume() {
        binding.settingListLinear.removeAllViews()
        populateSettings()
        ScreenTrackingType.SettingsScreen.setCurrentScreen(this)
        SegmentAnalyticsScreen.Settings.trackScreen()
        super.onResume()
    }

    /**
     * Adds one row per enum value that passes itemFilter, in declaration order.
     */
    private fun populateSettings() {
        SettingsItem.entries
            .filter(itemFilter)
            .forEach { item -> binding.settingListLinear.addView(createSettingView(item)) }
    }

    /**
     * With at least one unsynced training, the user must confirm in a warning dialog first; with
     * zero, logout runs at once.
     */
    private fun onLogoutClicked() {
        val unsyncedTrainings = TrainingFilesManager(this).countUnsyncedTrainings()
        if (unsyncedTrainings > 0) {
            showUnsyncedWarning()
        } else {
            logout()
        }
    }

    /**
     * Does nothing when no Firebase user is signed in. Otherwise the delete dialog gets the
     * activity's callback manager so its results come back through onActivityResult.
     */
    private fun onDeleteAccountClicked() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            AccountSettingsManager(this, activityResultHelper).showDeleteAccountDialog(user)
        }
    }

    /**
     * Finishes directly, so the toolbar's home arrow and the back key both just close this screen.
     */
    override fun onBackPressed() {
        finish()
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is routed through onBackPressed, and the item is still passed on to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openNotifications() {
        startActivity(Intent(this@SettingsActivity, SettingsNotificationsActivity::class.java))
    }

    private fun openValueConverter() {
        startActivity(Intent(this@SettingsActivity, SettingsValueConverterActivity::class.java))
    }

    /**
     * Live tracking counts as enabled only when jumps are selected and the user has premium. With
     * jumps selected but no premium, safetyTrackingEnabled is also switched off as a side effect.
     * Example: premium false and jumps true stores false and passes false; jumps false passes
     * false and stores nothing.
     */
    private fun openLiveTracking() {
        val isShowJumpsSelected = AppUtils.isShowJumpsSelected()
        val liveTrackingIsEnabled = when {
            AppUtils.hasPremium() && isShowJumpsSelected -> true
            isShowJumpsSelected && !AppUtils.hasPremium() -> {
                AppSettings.safetyTrackingEnabled = false
                false
            }

            else -> false
        }
        val intent = Intent(this@SettingsActivity, LiveTrackingSettingsActivity::class.java)
        // LiveTrackingSettingsActivity reads this extra key under the same name.
        intent.putExtra("liveTrackingIsEnabled", liveTrackingIsEnabled)
        startActivity(intent)
    }

    private fun openGoogleFit() {
        startActivity(Intent(this@SettingsActivity, GoogleFitSettings::class.java))
    }

    /**
     * Checks Build.MANUFACTURER ignoring case and logs an analytics event for whichever of the two
     * matches. On any other manufacturer the tap does nothing, and the row is shown there only
     * when the dev menu is on.
     */
    private fun openBackgroundGuide() {
        val isOnePlus = Build.MANUFACTURER.equals("OnePlus", ignoreCase = true)
        val isHuawei = Build.MANUFACTURER.equals("Huawei", ignoreCase = true)
        if (isOnePlus) {
            AnalyticsEvent.OnePlusGuideClicked.log()
            startActivity(
                BackgroundInformationActivity.createIntent(
                    this,
                    PhoneModel.detectPhoneModel()
                )
            )
        } else if (isHuawei) {
            AnalyticsEvent.HuaweiGuideClicked.log()
            startActivity(
                BackgroundInformationActivity.createIntent(
                    this,
                    PhoneModel.detectPhoneModel()
                )
            )
        }
    }

    private fun openRateApp() {
        // Builds a market URI from this app's package name; if no app can handle it, a toast is
        // shown instead of a crash.
        val uri = Uri.parse("market://details?id=$packageName")
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, " Something Happened", Toast.LENGTH_LONG).show()
        }
    }

    private fun openFaq() {
        val uri = Uri.parse("https://support.app.example/support/home")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openPromoDialog() {
        // The title and message are fixed English text passed to the shared input dialog.
        showInputDialog("Promo Code", "Enter a promo/gift code")
    }

    private fun openPremium() {
        // With no cached premium state, an empty id is looked up, so premiumProduct can be null
        // either way.
        val premiumState = PremiumCache.getInstance().currentPremiumState
        val premiumProduct = PremiumSettingsActivity.SubscriptionPlan.fromId(
            premiumState?.androidSubscriptionId ?: ""
        )
        // Non-premium users go to the purchase flow. Premium users with a known plan open
        // PremiumSettingsActivity, and the rest get the store's subscription page, falling back to
        // the app's store page if nothing handles the first link.
        if (!AppUtils.hasPremium()) {
            PremiumNavigator.launch(
                this@SettingsActivity,
                SubscriptionReason.Settings,
                PremiumEntryPoint.OpenedFromSettings,
                null
            )
        } else {
            if (premiumProduct != null) {
                startActivity(Intent(this@SettingsActivity, PremiumSettingsActivity::class.java))
            } else {
                val appPackageName = packageName
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/account/subscriptions")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
            // Logged only on the premium branch, whichever of the three destinations was opened.
            SegmentAnalyticsEvent.ManageSubscriptionOpened.trackEvent()
        }
    }

    private fun openExperimentalFeatures() {
        startActivity(Intent(this@SettingsActivity, ExperimentalFeaturesActivity::class.java))
    }

    /**
     * Opens a mailto intent whose body holds the app version and user id. A null user id is
     * written as the text "null" by the string template.
     */
    private fun sendSupportEmail() {
        val userId = AppUtils.getCurrentUserId()
        val str = "\n\nApp version: 14637 \n $userId"
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:support@app.example?body=$str")
        startActivity(emailIntent)
    }

    private fun openAccounts() {
        startActivity(Intent(this@SettingsActivity, AccountsActivity::class.java))
    }

    /**
     * Copies the current user id under the clip label "userId" and confirms it in a toast; with no
     * signed-in id, only an error toast is shown.
     */
    private fun copyUserId() {
        val userId = AppUtils.getCurrentUserId()
        if (userId != null) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("userId", userId)
            clipboard.setPrimaryClip(clip)
            
            Toast.makeText(
                this,
                getString(R.string.settings_copy_user_id_success_message, userId),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this,
                getString(R.string.settings_copy_user_id_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun openDevSettings() {
        startActivity(Intent(this@SettingsActivity, DevSettingsActivity::class.java))
    }

    private fun editUserActivity() {
        startActivity(Intent(this@SettingsActivity, EditUserActivity::class.java))
    }

    /**
     * Takes a string resource id; the nested handler classes call it from runOnUiThread.
     */
    private fun showToast(id: Int) {
        Toast.makeText(this, id, Toast.LENGTH_LONG)
            .show()
    }

    /**
     * Used for promo codes. The field's hint shows the stored promo code, and an empty entry does
     * nothing when OK is pressed.
     */
    private fun showInputDialog(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        val viewInflated = layoutInflater
            .inflate(R.layout.input_edittext, null)
        val text = viewInflated.findViewById<EditText>(R.id.text)
        text.inputType = InputType.TYPE_CLASS_TEXT
        text.hint = AppSettings.promoCode
        builder.setView(viewInflated)
        builder.setMessage(message)
        builder.setPositiveButton(
            getString(R.string.general_ok)
        ) { _: DialogInterface?, _: Int ->
            if (text.length() > 0) {
                // Lowercasing makes the fixed codes match however the user types them.
                val input = text.text.toString().lowercase()
                // This code toggles showDevMenu instead of storing a promo code. The list shows
                // the change only when onResume next rebuilds it.
                if (input == "equilabismagic") {
                    AppSettings.showDevMenu = !AppSettings.showDevMenu
                }
                else if (input == "agria") {
                    AppSettings.promoCode = "agria"
                }else{
                    AppSettings.promoCode = "promoCode"
                }
                // These events fire after any non-empty entry, based only on the active horse and
                // jump settings, not on which code was entered.
                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                if (AppUtils.isIcelandicActiveHorse()) {
                    firebaseAnalytics.logEvent("promo_code_tolt", bundle)
                }
                if (AppUtils.isShowJumpsSelected()) {
                    firebaseAnalytics.logEvent("promo_code_jump", bundle)
                }
            }
        }
        builder.setNegativeButton(getString(R.string.general_cancel)) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
        }
        builder.show()
    }

    /**
     * Reads a pairing code for a watch. The dialog cannot be cancelled from outside, so it closes
     * only through Cancel or a successful pairing.
     */
    private fun showWearableDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.general_wear_os)

        val viewInflated = layoutInflater
            .inflate(R.layout.input_edittext, null)
        val text = viewInflated.findViewById<EditText>(R.id.text)
        text.inputType = InputType.TYPE_CLASS_TEXT
        builder.setView(viewInflated)

        builder.setMessage(R.string.settings_wear_os_connect_message)
        // An empty listener is set here so the button exists; its real handler is set after
        // show(), when getButton can return it.
        builder.setPositiveButton(R.string.settings_wear_sync_now) { _: DialogInterface, _: Int -> }
        builder.setNegativeButton(
            getString(R.string.general_cancel)
        ) { dialogInt: DialogInterface, _: Int ->
            dialogInt.dismiss()
        }
        builder.setCancelable(false)

        val dialog = builder.create()
        dialog.show()

        // Override the positive button click to control dialog dismissal
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (text.length() > 0) {
                val wearablePairingCode = text.text.toString()
                // Launch coroutine
                CoroutineScope(Dispatchers.Default).launch {
                    checkAndSaveToken(wearablePairingCode, dialog)
                }
            }
        }
    }

    /**
     * First searches wearableTokens for a document whose pairingCode field equals the code. If one
     * is found and a user is signed in, its userId is set and the dialog closes. Otherwise the
     * code itself is tried as a document id. Example: code "123" with no matching field reads
     * document "123" and passes it to TokenCheckHandler.
     */
    private suspend fun checkAndSaveToken(wearablePairingCode: String, dialog: AlertDialog) {
        val db = FirebaseFirestore.getInstance()
        val wearTokenCollection = db.collection("wearableTokens")
        val token = fetchWearableToken(wearablePairingCode)
        val userId = AppUtils.getCurrentUserId()

        if (token != null && userId != null) {
            val userMap = mapOf("userId" to userId)

            wearTokenCollection.document(token).update(userMap).addOnSuccessListener {
                // The handler gets the activity and dialog and makes its UI changes on the main
                // thread.
                SyncSuccessHandler(this, dialog).dismissAndNotify(dialog, this)
            }
        } else {
            wearTokenCollection.document(wearablePairingCode).get()
                .addOnSuccessListener { snapshot ->
                    TokenCheckHandler(
                        userId, wearTokenCollection, wearablePairingCode, this, dialog
                    ).checkAndSaveToken(snapshot)
                }
        }
    }


    /**
     * Continue runs logout and then dismisses; Cancel only dismisses, leaving the session as it
     * is.
     */
    private fun showUnsyncedWarning() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.settings_unsynced_trainings_title)
            setMessage(R.string.settings_unsynced_trainings_message)
            setPositiveButton(R.string.general_continue) { dialog, _ ->
                logout()
                dialog.dismiss()
            }
            setNegativeButton(R.string.general_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            create().show()
        }
    }

    /**
     * Logs the event, queues training uploads when the flag is on, signs out of Firebase and
     * resets analytics before the local cleanup starts.
     */
    private fun logout() {
        AnalyticsEvent.userLogout.log()
        if (FeatureFlag.NEW_FCM_TOKEN_SYSTEM.enabled()) {
            TrainingSync2().uploadTrainingsWhenOnline()
        }
        FirebaseAuth.getInstance().signOut()
        AnalyticsInstance.getInstance().reset()
        // The block inside suspendCoroutine runs at once on a Default thread and does the cleanup
        // in order: trails, the messaging token, shared preferences, then the restart.
        CoroutineScope(Dispatchers.Default).launch {
            suspendCoroutine<Unit> {
                val trailManager = TrailFileStore(this@SettingsActivity)
                trailManager.clearTrails()
                FirebaseMessaging.getInstance().deleteToken()
                App.getInstance().clearSharedPreferences()
                val intent = Intent(this@SettingsActivity, MainActivity::class.java).apply {
                    // CLEAR_TASK with NEW_TASK removes every activity in the task, so back cannot
                    // return to screens from the old session.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                finish()
            }
        }
    }

    // Helper methods for API calls
    private suspend fun fetchWearableToken(pairingCode: String): String? =
        suspendCoroutine { cont ->
            FirebaseFirestore.getInstance().collection("wearableTokens")
                .whereEqualTo("pairingCode", pairingCode).get()
                .addOnSuccessListener { result ->
                    val doc = result.documents.firstOrNull()
                    // Resumes with the id of the first matching document, or null when nothing
                    // matches or the query fails. Either null leads the caller to try the code as
                    // a document id.
                    cont.resume(doc?.id)
                }
                .addOnFailureListener { cont.resume(null) }
        }

    /**
     * Closes the pairing dialog and shows the success toast on the UI thread, then records the
     * watch type as "wearOS".
     */
    private class SyncSuccessHandler(
        private val activity: SettingsActivity,
        private val dialog: AlertDialog,
    ) {
        fun dismissAndNotify(alert: AlertDialog, this0: SettingsActivity) {
            activity.runOnUiThread {
                alert.dismiss()
                this0.showToast(R.string.settings_wear_token_success)
                AppSettings.watchType = "wearOS"
            }
        }
    }

    /**
     * Handles the case where the pairing code is used as a document id in the token collection.
     */
    private class TokenCheckHandler(
        private val userId: String?,
        private val collection: CollectionReference,
        private val pairingCode: String,
        private val activity: SettingsActivity,
        private val dialog: AlertDialog
    ) {
        fun checkAndSaveToken(snapshot: DocumentSnapshot) {
            // Writes the user id only if the document has no userId yet and a user is signed in;
            // otherwise nothing happens and the dialog stays open. A missing document also gives a
            // null userId, so the update is tried; if it fails, the error toast is shown.
            if (snapshot.getString("userId") == null && userId != null) {
                val userMap = mapOf("userId" to userId)

                collection.document(pairingCode).update(userMap)
                    .addOnSuccessListener {
                        TokenSyncSuccessHandler(
                            activity, dialog
                        ).dismissAndNotifyWithAnalytics(dialog, activity)
                    }.addOnFailureListener {
                        this@TokenCheckHandler.onTokenSaveFailed(
                            activity,
                            it
                        )
                    }
            }
        }

        /**
         * The exception is not inspected; any failed update shows the same error toast on the UI
         * thread.
         */
        private fun onTokenSaveFailed(activity: SettingsActivity, exception: Exception) {
            activity.runOnUiThread {
                showTokenExistsError(activity)
            }
        }

        /**
         * Shows the fixed error string through the activity's toast helper.
         */
        private fun showTokenExistsError(activity: SettingsActivity) {
            activity.showToast(R.string.settings_wear_token_error_exist)
        }
    }


    /**
     * Does the same as SyncSuccessHandler, and also logs a Firebase Analytics event for a pairing
     * done by document id.
     */
    private class TokenSyncSuccessHandler(
        private val activity: SettingsActivity, private val dialog: AlertDialog
    ) {
        fun dismissAndNotifyWithAnalytics(alert: AlertDialog, this0: SettingsActivity) {
            activity.runOnUiThread {
                alert.dismiss()
                this0.showToast(R.string.settings_wear_token_success)
                FirebaseAnalytics.getInstance(this0).logEvent("wear_android_sync_with_token", null)
                AppSettings.watchType = "wearOS"
            }
        }
    }

    /**
     * Wearable depends only on the smartwatch flag, even when the dev menu is on. Every other item
     * shows when isProd() is true or the dev menu is on. For example, Debug appears only with
     * showDevMenu set.
     */
    private val itemFilter: (SettingsItem) -> Boolean = { item ->
        when (item) {
            SettingsItem.Wearable -> FeatureFlag.SMARTWATCH.enabled()
            else -> item.isProd() || AppSettings.showDevMenu
        }
    }
}
