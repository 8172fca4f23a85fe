/*
 * Opens a React Native screen named "RecordPromotion" inside a toolbar layout and hands it one
 * horse. Callers build the launching Intent with createIntent, which flattens a Horse into a
 * Bundle through toBundle. onCreate reads that Bundle back under the same "ChosenHorse" key and
 * nests it as "horse" in the props passed to startReactApplication. Screen tracking fires on every
 * onResume, before super.onResume.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import time.Clock as DateFormatter
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class RecordPromotionActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.reactBaseToolbar

        toolbar.title = getString(R.string.horse_records_title)
        // Set up the navigation icon (back button)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

        toolbar.setNavigationOnClickListener {
            finish()
        }


        // "ChosenHorse" must match the key createIntent writes; if the extra is absent, horse is
        // null and the React props carry a null "horse".
        val horse = intent.getBundleExtra("ChosenHorse")

        val actBundle = Bundle()
        actBundle.putBundle("horse", horse)


        reactInstance()?.apply {
            setBackgroundResource(R.color.background_react_grey)
            startReactApplication(instanceManager(), "RecordPromotion", actBundle)
        }

        // Attached after startReactApplication has been given its props, so the view joins the
        // layout already running "RecordPromotion".
        binding.reactNativeBaseView.addView(reactInstance())
    }

    override fun onResume() {
        SegmentAnalyticsScreen.RecordPromotion.trackScreen()
        super.onResume()
    }

    companion object {
        fun createIntent(context: Context, horse: Horse): Intent =
            Intent(context, RecordPromotionActivity::class.java).apply {
                putExtra("ChosenHorse", toBundle(horse))
            }

        /**
         * Dates become strings through DateFormatter and stay null when unset. Numeric fields fall
         * back to 0, so a missing weight and a weight of 0.0 look the same to the React side.
         * sharedHorse is written only when known, so a reader can tell absent from false.
         * trainings keeps only the map keys, or null when there is no map.
         */
        fun toBundle(horse: Horse): Bundle {
            val birthDateString = horse.birthDate?.let {
                DateFormatter.formatDate(it.toDate())
            }
            val createdAtString = horse.createdAt?.let {
                DateFormatter.formatDate(it.toDate())
            }
            return Bundle().apply {
                putString("id", horse.id)
                putString("name", horse.name)
                putString("nickname", horse.nickname)
                putString("ownerId", horse.ownerId)
                putString("note", horse.note)

                putString("birthDate", birthDateString)
                putString("horseBreed", horse.horseBreed)
                horse.sharedHorse?.let { putBoolean("sharedHorse", it) } // optional
                putDouble("weight", horse.weight ?: 0.0)  // Default to zero if null
                putDouble("toolWeight", horse.toolWeight ?: 0.0)
                putInt("type", horse.type ?: 0)
                putInt("bred", horse.bred ?: 0)
                putInt("discipline", horse.discipline ?: 0)
                putString("category", horse.category)
                putString("picture", horse.picture)
                putStringArray("trainings", horse.trainings?.keys?.toTypedArray())
                putInt("ageInMonths", horse.ageInMonths ?: 0)
                putString("stableId", horse.stableId)
                putString("createdAt", createdAtString)
            }
        }

    }
}
