/*
 * Decides whether to show a one-time React Native popup for a new feature and, if so, starts it.
 * checkAndShowOnboarding rejects expired features and users who already have a seenAt mark in the
 * user document's "_info" map. Users created after the release are held back by an open counter in
 * shared preferences. Otherwise it writes the seenAt mark and then opens the activity, which
 * passes the feature name and expiration string to the component. The expiration date travels in
 * the intent as a string in displayDateFormat and is parsed back in onCreate.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.facebook.react.bridge.UiThreadUtil
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions

import base.ReactBaseActivity

import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import app.lannetro.AppUtils

import app.ui.binding.ReactBaseBinding

class NewFeatureOnboardingPopup : ReactBaseActivity() {

    lateinit var featureName: String
    lateinit var expirationDate: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        featureName = intent.getStringExtra("featureName")!!
        val expirationDateStr = intent.getStringExtra("expirationDate")!!
        // SimpleDateFormat is not thread-safe, so every use of the shared instance is synchronized
        // on it.
        expirationDate = synchronized(displayDateFormat) { displayDateFormat.parse(expirationDateStr)!! }

        binding.reactNativeBaseView.addView(reactRootView)
        reactRootView?.setBackgroundColor(Color.WHITE)

        val propsBundle = Bundle().apply {
            putString("featureName", featureName)
            putString("expirationDate", expirationDateStr)
        }

        reactRootView?.startReactApplication(instanceManager, "NewFeatureOnboardingPopup", propsBundle)
    }

    /**
     * featureName is assigned in onCreate, which runs before onResume, so the lateinit read here
     * is set.
     */
    override fun onResume() {
        super.onResume()
        SegmentAnalyticsScreen.NewFeatureOnboardingPopup.trackScreen(
            mutableMapOf("feature_name" to featureName)
        )
    }

    companion object {
        private val settingsPrefs = App.getInstance().getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)!!
        val displayDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US)

        private fun incrementOpenCount(featureName: String) {
            val openCount = getOpenCount(featureName)
            settingsPrefs.edit().putInt("appOpenCount_since_${featureName}_release", openCount + 1).apply()
        }

        /**
         * An unset counter reads as 1, not 0.
         */
        private fun getOpenCount(featureName: String) =
            settingsPrefs.getInt("appOpenCount_since_${featureName}_release", 1)

        fun createIntent(context: Context, featureName: String, expirationDate: Date): Intent {
            return Intent(context, NewFeatureOnboardingPopup::class.java).apply {
                putExtra("featureName", featureName)
                putExtra("expirationDate", synchronized(displayDateFormat) { displayDateFormat.format(expirationDate) })
            }
        }

        /**
         * Each early return leaves the document and the counter untouched, except for the
         * hold-back branch below.
         */
        fun checkAndShowOnboarding(
            featureName: String,
            releaseDate: Date,
            expirationDate: Date,
            docNullable: DocumentSnapshot?,
            context: Context,
        ) {
            if (Date() > expirationDate) return
            if (docNullable == null) return

            val userId = AppUtils.currentUserId ?: return
            val data = docNullable.data ?: return
            val info = data["_info"] as? Map<String, Any?> ?: return

            if (info["onboarding_${featureName}_seenAt"] != null) return

            val createdAt = (data["createdAt"] as? Timestamp)?.toDate() ?: return

            // Users who signed up after the release only see the popup from their second app open on
            val showTour = createdAt.after(releaseDate) && getOpenCount(featureName) < 2
            // Holding back only bumps the counter: an unset count of 1 passes the check and
            // becomes 2, so the next call, with count 2, skips this branch.
            if (showTour) {
                incrementOpenCount(featureName)
                return
            }

            val updateData = mapOf(
                "_info" to mapOf(
                    "onboarding_${featureName}_seenAt" to Timestamp.now()
                )
            )
            // With merge, only the nested seenAt field is written, so other "_info" fields stay,
            // and a later snapshot containing it returns early at the seenAt check.
            UserData.documentRef(userId).set(updateData, SetOptions.merge())

            val intent = createIntent(context, featureName, expirationDate)
            // The activity is started on the UI thread, so this method can be called from a
            // snapshot callback thread.
            UiThreadUtil.runOnUiThread { context.startActivity(intent) }
        }
    }
}
