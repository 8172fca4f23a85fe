/*
 * Shows the audio coach settings React Native component under a toolbar with a back chevron. The
 * saved LanneTroSetting is read once at creation and passed as a nested bundle. Each resume
 * records the screen both for ScreenTrackingType and as the Segment AudioCoach screen.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

class AudioCoachSettingsActivity : ReactBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated by resource id, so the toolbar and host frame are looked up with
        // findViewById rather than through a binding.
        setContentView(R.layout.activity_react_base_with_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)
        toolbar.title = getString(R.string.audio_cue_coach)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.chevron_left_bordeaux)
        toolbar.setNavigationOnClickListener { finish() }
        val frameLayout = findViewById<FrameLayout>(R.id.react_native_base_view)
        frameLayout.addView(reactRootView())
        val initialProperties = Bundle()
        // The setting is read once here, so changes saved elsewhere reach the component only when
        // the activity is recreated.
        val setting = LanneTroSetting.getSavedSetting()
        // The setting is nested under "lanneTroSetting". LanneTroSettingsActivity passes the same
        // bundle as the top-level properties.
        initialProperties.putBundle("lanneTroSetting", setting.toBundle())
        reactRootView()?.startReactApplication(reactInstanceManager(), "AudioCoachSettings", initialProperties)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "AudioCoachSettings")
        // The Segment screen is tracked before super.onResume, right after the general screen
        // tracking.
        SegmentAnalyticsScreen.AudioCoach.trackScreen()
        super.onResume()
    }
}
